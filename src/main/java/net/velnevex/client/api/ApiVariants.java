/*
 * Turns an API item into an ItemVariant. It normalises ids to a lowercase namespaced form and
 * attaches sorted enchantment levels and a material/pattern trim string. For containers it adds a
 * hashed signature and a readable summary of the merged contents. It also derives a per-item price
 * from a listing's whole-stack price; MarketIndex calls both methods for each listing it caches.
 */
package net.velnevex.client.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.velnevex.client.core.ItemVariant;

/**
 * Converts API listing payloads into {@link net.velnevex.client.core.ItemVariant}s,
 * so that enchantments, trims and container contents are part of an item's identity.
 */
public final class ApiVariants {
    private ApiVariants() {}

    /** Builds the item identity and embedded-content signature from an API stack. */
    public static ItemVariant from(ApiModels.Item raw) {
        // Items without an id give null, and callers skip them.
        if (raw == null || raw.id == null) return null;
        ItemVariant variant = ItemVariant.of(normaliseId(raw.id));
        if (raw.enchants != null) {
            if (raw.enchants.enchantments != null && raw.enchants.enchantments.levels != null) {
                // The TreeMap orders enchantments by id, so the same set yields the same map
                // whatever order the response used.
                Map<String, Integer> levels = new TreeMap<>();
                for (Map.Entry<String, Integer> e : raw.enchants.enchantments.levels.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null || e.getValue() <= 0) continue;
                    levels.put(normaliseId(e.getKey()), e.getValue());
                }
                variant.enchants = levels;
            }
            if (raw.enchants.trim != null && raw.enchants.trim.material != null) {
                // A missing pattern passes through String.valueOf and so becomes "minecraft:null".
                variant.trim = normaliseId(raw.enchants.trim.material)
                        + "/" + normaliseId(String.valueOf(raw.enchants.trim.pattern));
            }
        }

        if (raw.contents != null && !raw.contents.isEmpty()) {
            StringBuilder signature = new StringBuilder();
            List<String> summary = new ArrayList<>();
            Map<String, Integer> merged = new TreeMap<>();
            for (ApiModels.ContainerItem child : raw.contents) {
                if (child == null || child.id == null) continue;
                // Stacks of the same id are summed. Example: two 32-count "minecraft:dirt" entries
                // and a "Stone" with count 0 give dirt 64 and stone 1.
                merged.merge(normaliseId(child.id), Math.max(1, child.count), Integer::sum);
            }
            for (Map.Entry<String, Integer> e : merged.entrySet()) {
                // For that example the signature is "minecraft:dirtx64;minecraft:stonex1;" and the
                // summary is ["64x dirt", "1x stone"].
                signature.append(e.getKey()).append('x').append(e.getValue()).append(';');
                summary.add(e.getValue() + "x " + shortName(e.getKey()));
            }
            // If every child was null or had no id, no contents key is set.
            if (!signature.isEmpty()) {
                variant.contentsKey = Integer.toHexString(signature.toString().hashCode());
                variant.contentsSummary = summary;
            }
        }
        // Sealed only after every field is assigned.
        variant.seal();
        return variant;
    }

    /**
     * The listing price covers the entire quantity, so it is divided by the
     * stack count.
     */
    public static long unitPrice(ApiModels.Listing listing) {
        // Example: price 1000 for a count of 3 gives 333, because integer division truncates. A
        // null item or a count below 1 divides by 1.
        int count = listing.item == null ? 1 : Math.max(1, listing.item.count);
        return listing.price / count;
    }

    private static String normaliseId(String id) {
        // A null id maps to "minecraft:air".
        if (id == null) return "minecraft:air";
        String lower = id.trim().toLowerCase();
        // Example: " Diamond_Sword " becomes "minecraft:diamond_sword"; an id that already has a
        // colon keeps its namespace.
        return lower.contains(":") ? lower : "minecraft:" + lower;
    }

    private static String shortName(String id) {
        int colon = id.indexOf(':');
        // Gives the text after the first colon, or the whole id when it has none.
        return colon >= 0 ? id.substring(colon + 1) : id;
    }
}
