package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's BuiltInRegistries: only the item registry. */
public final class BuiltInRegistries {

    /**
     * Empty until registered, unlike the game's filled registry.
     */
    public static final DefaultedRegistry<Item> ITEM =
            new DefaultedRegistry<>("item", Identifier.parse("minecraft:air"));

    private BuiltInRegistries() {}
}
