/*
 * Checks how ApiVariants turns API items into variant keys and contents summaries, and how it gets
 * a per-unit price from a listing.
 */
package net.velnevex.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** API stacks turned into variants, and listing prices per unit. */
class ApiVariantsTest {

    /**
     * Builds a count-1 shulker box from alternating id and count arguments; an odd number of
     * arguments or wrong types throw.
     */
    private static ApiModels.Item shulker(Object... contents) {
        ApiModels.Item item = new ApiModels.Item();
        item.id = "minecraft:shulker_box";
        item.count = 1;
        item.contents = new ArrayList<>();
        for (int i = 0; i < contents.length; i += 2) {
            ApiModels.ContainerItem child = new ApiModels.ContainerItem();
            child.id = (String) contents[i];
            child.count = (Integer) contents[i + 1];
            item.contents.add(child);
        }
        return item;
    }

    @Test
    void contentsSignatureIgnoresSlotOrderAndSplitting() {
        // An unprefixed id and a stack split over two slots give the same key as one stack of 64.
        String split = ApiVariants.from(shulker("diamond", 32, "minecraft:dirt", 1, "minecraft:diamond", 32)).key();
        String whole = ApiVariants.from(shulker("minecraft:dirt", 1, "minecraft:diamond", 64)).key();
        assertEquals(whole, split);
        // One fewer diamond changes the key, and the contents make the key differ from the bare
        // box id.
        assertNotEquals(whole, ApiVariants.from(shulker("minecraft:dirt", 1, "minecraft:diamond", 63)).key());
        assertNotEquals("minecraft:shulker_box", whole);
        // The summary drops the namespace and shows the merged count.
        assertEquals(List.of("64x diamond", "1x dirt"),
                ApiVariants.from(shulker("minecraft:dirt", 1, "minecraft:diamond", 64)).contentsSummary);
    }

    @Test
    void plainApiItemIsKeyedByItsIdWithEnchantsInAnyOrder() {
        ApiModels.Item plain = new ApiModels.Item();
        plain.id = "Diamond_Sword";
        plain.enchants = new ApiModels.ItemData();
        plain.enchants.enchantments = new ApiModels.Enchantments();
        // An empty enchantment map keys like no enchantments, so the key is the normalized id
        // alone.
        plain.enchants.enchantments.levels = Map.of();
        // MarketIndex stores prices under this key and CraftBook looks them up by id.
        assertEquals("minecraft:diamond_sword", ApiVariants.from(plain).key());

        ApiModels.Item enchanted = new ApiModels.Item();
        enchanted.id = "minecraft:diamond_sword";
        enchanted.enchants = new ApiModels.ItemData();
        enchanted.enchants.enchantments = new ApiModels.Enchantments();
        // The unprefixed and the prefixed name both come out titled, ordered by name, with Roman
        // numeral levels.
        enchanted.enchants.enchantments.levels = Map.of("unbreaking", 3, "minecraft:sharpness", 5);
        assertEquals("Sharpness V, Unbreaking III", ApiVariants.from(enchanted).enchantSuffix());
        assertEquals("minecraft:diamond_sword", ApiVariants.from(enchanted).baseKey());
    }

    @Test
    void unitPriceDividesTheStackPrice() {
        ApiModels.Listing listing = new ApiModels.Listing();
        listing.price = 640;
        listing.item = new ApiModels.Item();
        listing.item.count = 64;
        assertEquals(10, ApiVariants.unitPrice(listing));
        listing.price = 100;
        listing.item.count = 3;
        // 100 / 3 truncates to 33; a count of 0 returns the whole price instead of dividing by
        // zero.
        assertEquals(33, ApiVariants.unitPrice(listing));
        listing.item.count = 0;
        assertEquals(100, ApiVariants.unitPrice(listing));
    }
}
