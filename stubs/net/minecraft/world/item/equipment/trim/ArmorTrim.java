package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's ArmorTrim: a trim material and pattern on armour. */
public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {}
