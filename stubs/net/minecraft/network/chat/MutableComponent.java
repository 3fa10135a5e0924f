package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's MutableComponent: a component whose style and siblings can change. */
public class MutableComponent implements Component {

    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    /**
     * Any format here, even BOLD or RESET, becomes the colour; the game sets the matching flag or
     * resets the style instead.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(Style other) {
        // The given style's set parts win; unset parts keep this component's.
        style = new Style(other.color != null ? other.color : style.color,
                other.hoverEvent != null ? other.hoverEvent : style.hoverEvent);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }
}
