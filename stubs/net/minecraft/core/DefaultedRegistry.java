package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's DefaultedRegistry: ids to values, with a default id for unknown values. */
public class DefaultedRegistry<T> {

    private final String name;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();

    public DefaultedRegistry(String name, Identifier defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /** The value's id, or the default id for a value never registered. */
    public Identifier getKey(T value) {
        return byValue.getOrDefault(value, defaultKey);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Registers the value; an id already taken keeps its first value. */
    public Holder.Reference<T> register(Identifier id, T value) {
        return byId.computeIfAbsent(id, k -> {
            byValue.put(value, k);
            return new Holder.Reference<>(ResourceKey.create(name, k), value);
        });
    }
}
