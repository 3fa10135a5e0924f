package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's Inventory: the player's 36 slots, 0 to 8 being the hotbar. */
public class Inventory extends SimpleContainer {
    /** Host side: the hotbar slot in hand. */
    public int selected;

    public Inventory() {
        super(36);
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}
