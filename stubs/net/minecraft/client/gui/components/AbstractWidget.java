package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's AbstractWidget: a rectangle with a label, focus and an optional tooltip. */
public abstract class AbstractWidget implements GuiEventListener {
    protected final Font font;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;
    protected boolean focused;
    protected Tooltip tooltip;

    protected AbstractWidget(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget's text, and its tooltip while the mouse is over it. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        extractText(g);
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            g.setComponentTooltipForNextFrame(font, List.of(tooltip.text), mouseX, mouseY);
        }
    }

    /** Each kind of widget draws its own text. */
    protected abstract void extractText(GuiGraphicsExtractor g);

    public Component getMessage() {
        return message;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
