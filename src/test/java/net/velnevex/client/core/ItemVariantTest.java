/*
 * Tests how ItemVariant builds its key. Enchantments in any order, and null or empty maps, give
 * one key, while other levels and unknown enchantments give others. baseKey drops the enchantments
 * but keeps other attributes. It also checks that copy shares no mutable state with the original,
 * and how display names and enchantment suffixes read.
 */
package net.velnevex.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The identity rules: which variants share a key and which do not. */
class ItemVariantTest {

    /**
     * Sets enchants before seal; tests that change a field later call seal again before reading
     * keys.
     */
    private static ItemVariant sword(Map<String, Integer> enchants) {
        ItemVariant v = ItemVariant.of("minecraft:diamond_sword");
        v.enchants = enchants;
        v.seal();
        return v;
    }

    @Test
    void plainVariantKeyIsTheBareItemId() {
        ItemVariant sealed = ItemVariant.of("minecraft:diamond");
        sealed.seal();
        assertEquals("minecraft:diamond", sealed.key());
        // Unsealed variants answer too, e.g. ingredients priced by id.
        assertEquals("minecraft:iron_ingot", ItemVariant.of("minecraft:iron_ingot").key());
    }

    @Test
    void nullAndEmptyEnchantMapsGiveTheSameKey() {
        // null and an empty map both key as the bare id.
        assertEquals(sword(null).key(), sword(new HashMap<>()).key());
        assertEquals("minecraft:diamond_sword", sword(new TreeMap<>()).key());
    }

    @Test
    void enchantOrderDoesNotChangeTheKeyButLevelsDo() {
        Map<String, Integer> a = new LinkedHashMap<>();
        a.put("minecraft:unbreaking", 3);
        a.put("minecraft:sharpness", 5);
        Map<String, Integer> b = new LinkedHashMap<>();
        b.put("minecraft:sharpness", 5);
        b.put("minecraft:unbreaking", 3);
        assertEquals(sword(a).key(), sword(b).key());
        // Sharpness 4 instead of 5 gives a different key.
        assertNotEquals(sword(a).key(), sword(Map.of("minecraft:sharpness", 4, "minecraft:unbreaking", 3)).key());
        assertNotEquals(sword(null).key(), sword(a).key());
    }

    @Test
    void unknownEnchantsAreTheirOwnVariantButShareTheBaseKey() {
        ItemVariant chat = ItemVariant.of("minecraft:diamond_sword");
        // Unknown enchantments make a key of their own, apart from both the plain and the
        // enchanted sword.
        chat.enchantsUnknown = true;
        chat.seal();
        ItemVariant enchanted = sword(Map.of("minecraft:sharpness", 5));
        ItemVariant plain = sword(null);
        assertNotEquals(plain.key(), chat.key());
        assertNotEquals(enchanted.key(), chat.key());
        assertEquals(plain.key(), chat.baseKey());
        assertEquals(plain.key(), enchanted.baseKey());
        // Other attributes stay in the base key.
        ItemVariant named = sword(Map.of("minecraft:sharpness", 5));
        // Resealed after the name is set so the keys reflect it.
        named.customName = "Excalibur";
        named.seal();
        assertNotEquals(plain.baseKey(), named.baseKey());
    }

    @Test
    void copyIsDeep() {
        // Mutable map and list, since the copy's are cleared and extended below.
        ItemVariant original = sword(new TreeMap<>(Map.of("minecraft:sharpness", 5)));
        original.contentsSummary = new ArrayList<>(List.of("64x diamond"));
        String key = original.key();
        ItemVariant copy = original.copy();
        copy.enchants.clear();
        copy.contentsSummary.add("1x dirt");
        copy.seal();
        // The original's key, enchantments and contents summary are untouched by the changes to
        // the copy.
        assertEquals(key, original.key());
        assertEquals(Map.of("minecraft:sharpness", 5), original.enchants);
        assertEquals(List.of("64x diamond"), original.contentsSummary);
        assertEquals("minecraft:diamond_sword", copy.key());
    }

    @Test
    void readableNamesAndEnchantments() {
        Map<String, Integer> e = new LinkedHashMap<>();
        e.put("minecraft:unbreaking", 3);
        e.put("minecraft:sharpness", 5);
        e.put("minecraft:fire_aspect", 2);
        e.put("minecraft:looting", 4);
        // Sorted by name whatever the insertion order, with levels as Roman numerals.
        assertEquals("Fire Aspect II, Looting IV, Sharpness V, Unbreaking III", sword(e).enchantSuffix());
        assertEquals("", sword(null).enchantSuffix());
        ItemVariant unknown = sword(Map.of("minecraft:sharpness", 5));
        unknown.enchantsUnknown = true;
        // With enchantsUnknown set the suffix is empty even though a map is present; the variant
        // is not resealed here.
        assertEquals("", unknown.enchantSuffix());
        assertEquals("Diamond Sword", sword(null).fallbackName());
        // An id without a namespace still gives a title-cased name.
        assertEquals("Oak Planks", ItemVariant.of("oak_planks").fallbackName());
    }
}
