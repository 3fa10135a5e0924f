package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's LocalPlayer: the player's id, inventory and chat. */
public class LocalPlayer {
    private final UUID uuid;
    private final Inventory inventory = new Inventory();

    public LocalPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    /** Shows a message in the player's chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().showChat(message);
    }
}
