package net.minecraft.world.item.equipment.trim;

/** Stand-in for Minecraft's TrimMaterial: opaque, named by its registry key. */
public class TrimMaterial {
}
