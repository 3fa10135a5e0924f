package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Tooltip: the text a widget shows while the mouse is over it. */
public class Tooltip {
    // Package-private: only AbstractWidget reads it.
    final Component text;

    private Tooltip(Component text) {
        this.text = text;
    }

    public static Tooltip create(Component text) {
        return new Tooltip(text);
    }
}
