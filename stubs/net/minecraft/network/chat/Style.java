package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's Style: an immutable colour plus hover event. */
public final class Style {

    public static final Style EMPTY = new Style(null, null);

    // Package-visible so MutableComponent.withStyle can merge two styles.
    final ChatFormatting color;
    final HoverEvent hoverEvent;

    Style(ChatFormatting color, HoverEvent hoverEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, event);
    }

    public Style withColor(ChatFormatting format) {
        return new Style(format, hoverEvent);
    }
}
