package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

/** Stand-in for Minecraft's HoverEvent: only the show-item kind exists here. */
public interface HoverEvent {

    /** Hovering shows an item. */
    record ShowItem(ItemStackTemplate item) implements HoverEvent {}
}
