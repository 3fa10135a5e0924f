package net.minecraft.core.component;

/** Stand-in for Minecraft's DataComponentType: a named key for one kind of item data. */
public final class DataComponentType<T> {

    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
