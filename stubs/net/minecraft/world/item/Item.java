package net.minecraft.world.item;

/** Stand-in for Minecraft's Item: an item type, known by its language key. */
public class Item {

    private final String descriptionId;

    public Item(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }
}
