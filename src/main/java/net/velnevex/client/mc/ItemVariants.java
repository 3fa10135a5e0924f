package net.velnevex.client.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.velnevex.client.core.ItemVariant;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

/**
 * The bridge between Minecraft's item model and VelneVex's {@link ItemVariant}.
 */
public final class ItemVariants {

    private ItemVariants() {}

    public static ItemVariant from(ItemStack stack) {
        // Null and empty stacks give null, not a variant.
        if (stack == null || stack.isEmpty()) return null;

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ItemVariant v = ItemVariant.of(id.toString());

        // Enchantments: both normal and stored (enchanted books live in STORED).
        Map<String, Integer> levels = new TreeMap<>();
        // Both components share one map, so an enchantment present in both ends with the stored
        // level, which is written second. The TreeMap keeps keys in id order.
        collectEnchants(stack.get(DataComponents.ENCHANTMENTS), levels);
        collectEnchants(stack.get(DataComponents.STORED_ENCHANTMENTS), levels);
        if (!levels.isEmpty()) v.enchants = levels;

        // Custom display name, if not blank.
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            String s = custom.getString();
            if (!s.isBlank()) v.customName = s;
        }

        // Armour trim: material + pattern.
        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) {
            v.trim = keyOf(trim.material()) + "/" + keyOf(trim.pattern());
        }

        // Potion base (for tipped arrows / filled bottles).
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            Optional<Holder<Potion>> pot = potion.potion();
            if (pot.isPresent()) v.potion = keyOf(pot.get());
        }

        // Containers: summarise contents into a stable key.
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) describeContents(contents, v);

        // Sealed last, after every field has been set.
        v.seal();
        return v;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static void collectEnchants(ItemEnchantments source, Map<String, Integer> out) {
        if (source == null || source.isEmpty()) return;
        for (Holder<Enchantment> holder : source.keySet()) {
            int level = source.getLevel(holder);
            // Levels of zero or below are dropped.
            if (level <= 0) continue;
            out.put(keyOf(holder), level);
        }
    }

    /** Builds a stable summary of what's inside a container item. */
    private static void describeContents(ItemContainerContents contents, ItemVariant v) {
        // The TreeMap sorts by item id and merge adds counts across slots. Two slots of 64
        // minecraft:cobblestone give one entry of 128, whatever the slot order.
        Map<String, Integer> totals = new TreeMap<>();
        contents.nonEmptyItemCopyStream().forEach(inner -> {
            Identifier innerId = BuiltInRegistries.ITEM.getKey(inner.getItem());
            totals.merge(innerId.toString(), inner.getCount(), Integer::sum);
        });
        // A container with no items sets neither contents field, so it matches the same item with
        // no container.
        if (totals.isEmpty()) return;

        // Stable key: "<item>x<count>;" pairs in sorted order, hashed.
        StringBuilder key = new StringBuilder();
        List<String> summary = new ArrayList<>();
        for (Map.Entry<String, Integer> e : totals.entrySet()) {
            key.append(e.getKey()).append('x').append(e.getValue()).append(';');
            // For the totals above this adds "128x cobblestone".
            summary.add(e.getValue() + "x " + prettyPath(e.getKey()));
        }
        // Only the String.hashCode of the joined key is kept, as unpadded lowercase hex of up to
        // eight digits, so equal contents always give equal keys.
        v.contentsKey = Integer.toHexString(key.toString().hashCode());
        v.contentsSummary = summary;
    }

    private static <T> String keyOf(Holder<T> holder) {
        // Every holder without a registry key maps to the same "unknown" string.
        return holder.unwrapKey().map(k -> k.identifier().toString()).orElse("unknown");
    }

    // ── display ──────────────────────────────────────────────────────────────

    /** True if the stack carries a custom (anvil-renamed) name. */
    public static boolean hasCustomName(ItemStack stack) {
        // Unlike from(), this counts a blank custom name as present.
        return stack != null && stack.get(DataComponents.CUSTOM_NAME) != null;
    }

    /**
     * A display stack for the GUI — the item itself, with an enchantment glint when the
     * variant carries enchantments. Variants add no other decoration.
     */
    public static ItemStack toDisplayStack(ItemVariant variant) {
        // Every failure path returns ItemStack.EMPTY rather than null or an exception.
        if (variant == null) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(variant.itemId);
        if (id == null) return ItemStack.EMPTY;
        try {
            var item = BuiltInRegistries.ITEM.get(id);
            if (item.isEmpty()) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(item.get());
            // Only the glint is set; the enchantment levels themselves are not applied.
            if (variant.enchants != null && !variant.enchants.isEmpty()) {
                try {
                    // If setting the glint fails, the plain stack is still returned.
                    stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                } catch (RuntimeException ignored) { /* leave as-is on failure */ }
            }
            return stack;
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /** The name a player would recognise: custom name if present, else the vanilla name. */
    public static String displayName(ItemVariant variant) {
        if (variant == null) return "?";
        if (variant.customName != null && !variant.customName.isBlank()) {
            return variant.customName;
        }
        return vanillaName(variant);
    }

    /** The plain vanilla item name, used as a search term. */
    public static String searchTerm(ItemVariant variant) {
        return vanillaName(variant);
    }

    /** The item's name in the game language, or the variant's fallback name if that fails. */
    private static String vanillaName(ItemVariant variant) {
        // variant must not be null; only displayName checks for it.
        Identifier id = Identifier.tryParse(variant.itemId);
        if (id != null) {
            try {
                var item = BuiltInRegistries.ITEM.get(id);
                if (item.isPresent()) {
                    String name = Component.translatable(item.get().value().getDescriptionId())
                            .getString();
                    if (name != null && !name.isBlank()) return name;
                }
            } catch (RuntimeException ignored) {
                // Fall through to the fallback below.
            }
        }
        return variant.fallbackName();
    }

    /** "minecraft:oak_planks" -> "oak planks". */
    private static String prettyPath(String id) {
        int i = id.indexOf(':');
        // Only the part after the first colon is kept; an id without a colon is used whole.
        String path = i >= 0 ? id.substring(i + 1) : id;
        return path.replace('_', ' ');
    }
}
