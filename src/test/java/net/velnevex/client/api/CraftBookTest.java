package net.velnevex.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Craft costs from ingredient prices. */
class CraftBookTest {

    private static long price(Map<String, Long> known, String id) {
        return known.getOrDefault(id, -1L);
    }

    @Test
    void railCostsItsIngredientsPerItemMade() {
        CraftBook book = new CraftBook();
        Map<String, Long> market = Map.of("minecraft:iron_ingot", 100L, "minecraft:stick", 5L);
        // 6 x 100 + 1 x 5 = 605 for 16 rails.
        assertEquals(37, book.craftCost("minecraft:rail", id -> price(market, id)));
        // An unlisted stick is crafted from planks instead: 2 x 10 / 4 = 5.
        Map<String, Long> noSticks = Map.of("minecraft:iron_ingot", 100L, "minecraft:oak_planks", 10L);
        assertEquals(37, book.craftCost("minecraft:rail", id -> price(noSticks, id)));
        // A leaf with no price and no recipe makes the whole cost unknown.
        assertEquals(-1, book.craftCost("minecraft:rail", id -> price(Map.of("minecraft:iron_ingot", 100L), id)));
    }

    @Test
    void aRecipeCycleFromOverridesPricesAsUnknown(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("recipes.json"), """
                {"minecraft:stick": {"yield": 1, "ingredients": {"minecraft:rail": 1}}}
                """);
        CraftBook book = new CraftBook();
        book.loadOverrides(dir);
        assertEquals(-1, book.craftCost("minecraft:rail", id -> price(Map.of("minecraft:iron_ingot", 100L), id)));
        // A priced stick never reaches the cycle.
        Map<String, Long> market = Map.of("minecraft:iron_ingot", 100L, "minecraft:stick", 5L);
        assertEquals(37, book.craftCost("minecraft:rail", id -> price(market, id)));
    }

    @Test
    void anEditedTemplateWithItsCommentBlockStillOverrides(@TempDir Path dir) throws IOException {
        new CraftBook().loadOverrides(dir);
        Path file = dir.resolve("recipes.json");
        // The charcoal block, the template's first entry, edited to make 3.
        Files.writeString(file, Files.readString(file).replaceFirst("\"yield\": 1", "\"yield\": 3"));
        CraftBook book = new CraftBook();
        book.loadOverrides(dir);
        assertEquals(30, book.craftCost("minecraft:charcoal_block", id -> price(Map.of("minecraft:charcoal", 10L), id)));
    }
}
