package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's Slot: one index of a container as shown in a menu. */
public class Slot {
    public final Container container;
    private final int slot;

    /** x and y place the slot on screen; nothing here draws slots, so they are not kept. */
    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }
}
