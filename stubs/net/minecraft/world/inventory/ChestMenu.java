package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** Stand-in for Minecraft's ChestMenu: the chest's slots first, then the player's 36. */
public class ChestMenu extends AbstractContainerMenu {

    /** Host side. Slots sit on the usual 18 px grid, nine to a row. */
    public ChestMenu(Container chest, Inventory playerInventory) {
        int size = chest.getContainerSize();
        for (int i = 0; i < size; i++) {
            slots.add(new Slot(chest, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        // The player's half starts below the chest rows.
        int top = 18 + (size + 8) / 9 * 18 + 14;
        for (int i = 0; i < 36; i++) {
            slots.add(new Slot(playerInventory, i, 8 + i % 9 * 18, top + i / 9 * 18));
        }
    }
}
