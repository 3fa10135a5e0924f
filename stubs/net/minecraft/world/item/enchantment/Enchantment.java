package net.minecraft.world.item.enchantment;

/** Stand-in for Minecraft's Enchantment: an opaque enchantment type, named by its registry key. */
public class Enchantment {
}
