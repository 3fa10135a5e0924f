package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Stand-in for Minecraft's GuiEventListener: something on a screen that can take input and focus. */
public interface GuiEventListener {
    /** Returns whether the click was taken. */
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    /** Returns whether the key was taken. */
    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
