package net.minecraft.world.item.equipment.trim;

/** Stand-in for Minecraft's TrimPattern: opaque, named by its registry key. */
public class TrimPattern {
}
