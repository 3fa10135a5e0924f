package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's EditBox: a one-line text field, typed into at its end. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint;
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Host side: replaces the whole value. */
    public void setValue(String value) {
        // Unlike Minecraft's EditBox, which cuts a value longer than the max length down to it,
        // this stub keeps the whole value.
        change(value);
    }

    /** Host side: typing. Whatever does not fit under the max length is dropped. */
    public void insertText(String text) {
        int room = Math.max(0, maxLength - value.length());
        change(value + text.substring(0, Math.min(room, text.length())));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        setFocused(true);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only backspace is handled here, even while unfocused, while Minecraft's EditBox takes
        // many more keys and only when focused.
        if (event.key() != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            change(value.substring(0, value.length() - 1));
        }
        return true;
    }

    @Override
    protected void extractText(GuiGraphicsExtractor g) {
        int textY = y + (height - 8) / 2;
        if (!value.isEmpty()) {
            g.text(font, value, x + 4, textY, -2039584);
        } else if (!focused && hint != null) {
            g.text(font, hint.getString(), x + 4, textY, -8355712);
        }
    }

    /** Every real change of value is reported to the responder. */
    private void change(String newValue) {
        if (newValue.equals(value)) {
            return;
        }
        value = newValue;
        if (responder != null) {
            responder.accept(value);
        }
    }
}
