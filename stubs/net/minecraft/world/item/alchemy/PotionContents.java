package net.minecraft.world.item.alchemy;

import java.util.Optional;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's PotionContents: the base potion of a bottle or tipped arrow. */
public record PotionContents(Optional<Holder<Potion>> potion) {}
