package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** Stand-in for Minecraft's ContainerScreen: the screen of a chest-like container. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {

    /** Host side. */
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
