package net.minecraft.world.item.alchemy;

/** Stand-in for Minecraft's Potion: opaque, named by its registry key. */
public class Potion {
}
