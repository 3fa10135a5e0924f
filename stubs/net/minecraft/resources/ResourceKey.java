package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: an id within a named registry. */
public final class ResourceKey<T> {

    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(String registry, Identifier id) {
        // The registry name is not kept: nothing here reads it back.
        return new ResourceKey<>(id);
    }

    public Identifier identifier() {
        return identifier;
    }
}
