package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

/** Stand-in for Minecraft's KeyMapping: a named key that counts its presses until the mod consumes them. */
public class KeyMapping {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private final String name;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host: add a mapping to the controls (what the key mapping helper does). */
    public static void register(KeyMapping mapping) {
        REGISTERED.add(mapping);
    }

    /** Host: the player pressed this key; every mapping bound to it counts a press. */
    public static void click(int keyCode) {
        for (KeyMapping m : REGISTERED) if (m.keyCode == keyCode) m.clickCount++;
    }

    /** Host: forget every mapping before a new launch. */
    public static void resetAll() {
        REGISTERED.clear();
    }

    @Override
    public String toString() {
        return name;
    }

    /** The controls screen section a mapping is listed under. */
    public enum Category {
        MISC
    }
}
