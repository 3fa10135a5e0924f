package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font: a fixed-width font, which is enough to lay text out. */
public class Font {
    public final int lineHeight = 9;

    public Font() {
    }

    /** Every character is 6 px wide. */
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
