package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Checkbox: a labelled box that a click ticks or clears. */
public class Checkbox extends AbstractWidget {

    /** Told the new value after every toggle. */
    public interface OnValueChange {
        void onValueChange(Checkbox box, boolean value);
    }

    private boolean selected;
    private final OnValueChange onValueChange;

    private Checkbox(Font font, int x, int y, int width, Component message, boolean selected,
            OnValueChange onValueChange) {
        super(font, x, y, width, 20, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button ticks the box here, with no sound, while Minecraft's widgets take only
        // the left button and play a click sound.
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        selected = !selected;
        if (onValueChange != null) {
            onValueChange.onValueChange(this, selected);
        }
        return true;
    }

    @Override
    protected void extractText(GuiGraphicsExtractor g) {
        g.text(font, (selected ? "[x] " : "[ ] ") + message.getString(), x, y + 6, -1);
    }

    /** Collects a checkbox's position, starting value, width cap, tooltip and listener. */
    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private int maxWidth = Integer.MAX_VALUE;
        private Tooltip tooltip;
        private OnValueChange onValueChange;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            // The 20 px box plus the label, no wider than the cap.
            int width = Math.min(20 + font.width(message.getString()), maxWidth);
            Checkbox box = new Checkbox(font, x, y, width, message, selected, onValueChange);
            box.tooltip = tooltip;
            return box;
        }
    }
}
