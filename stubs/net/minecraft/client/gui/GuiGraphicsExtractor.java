package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's GuiGraphicsExtractor: instead of drawing, it records the text of one
 * frame and its tooltip, so the host can print the screen.
 */
public class GuiGraphicsExtractor {

    /** One piece of text as drawn, at its left edge. */
    public record DrawnText(String text, int x, int y, int colour) {
    }

    private final List<DrawnText> texts = new ArrayList<>();
    private List<Component> tooltip;
    /** The active clip as {x1, y1, x2, y2}, or null when nothing is clipped. */
    private int[] scissor;

    public GuiGraphicsExtractor() {
    }

    /** Rectangles carry no text, so there is nothing to record. */
    public void fill(int x1, int y1, int x2, int y2, int colour) {
    }

    public void text(Font font, String text, int x, int y, int colour) {
        // Text wholly outside the clip would not be seen, so it is not recorded either.
        if (scissor != null && (x + font.width(text) <= scissor[0] || y + font.lineHeight <= scissor[1]
                || x >= scissor[2] || y >= scissor[3])) {
            return;
        }
        texts.add(new DrawnText(text, x, y, colour));
    }

    public void centeredText(Font font, String text, int centreX, int y, int colour) {
        text(font, text, centreX - font.width(text) / 2, y, colour);
    }

    /** Item icons are pictures, and only text is recorded. */
    public void item(ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    public void disableScissor() {
        scissor = null;
    }

    /** The last tooltip set in a frame is the one shown. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = List.copyOf(lines);
    }

    /** Host side: the recorded text in draw order. */
    public List<DrawnText> texts() {
        return texts;
    }

    /** Host side: the tooltip lines, or null when none was set. */
    public List<Component> tooltip() {
        return tooltip;
    }
}
