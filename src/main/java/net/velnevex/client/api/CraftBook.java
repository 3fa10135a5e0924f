/*
 * Keeps a map from result item id to a recipe (a yield and ingredient counts). The constructor
 * fills it with built-ins, and loadOverrides can then overlay entries from recipes.json, replacing
 * built-ins of the same id. craftCost prices one crafted item against a caller-supplied market
 * price function. For each ingredient it uses the live price first and recurses into that
 * ingredient's own recipe only when the function returns a negative value. The summed cost is
 * divided by the yield. Depth is capped, and a set of items on the current path turns cyclic
 * recipes into -1 instead of endless recursion.
 */
package net.velnevex.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static crafting recipes for the AH cost column.
 *
 * <p>Built-in recipes can be overridden or extended by entries in
 * {@code recipes.json}.
 */
public final class CraftBook {
    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    /**
     * Pretty printing lays the template out one field per line for hand editing; the same instance
     * parses the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Calls deeper than this return -1. Depth starts at 0, so at most five recipe levels are
     * expanded.
     */
    private static final int MAX_DEPTH = 4;

    /** One recipe with no shapeless/shaped distinction: it only prices things. */
    public static final class Recipe {
        /**
         * The default of 1 also covers user JSON entries that omit yield, since Gson builds Recipe
         * through the no-arg constructor.
         */
        public int yield = 1;
        /**
         * Insertion-ordered, so ingredients keep the order given to put.
         */
        public Map<String, Integer> ingredients = new LinkedHashMap<>();

        public Recipe() {}

        Recipe(int yield, Map<String, Integer> ingredients) {
            this.yield = yield;
            this.ingredients = ingredients;
        }
    }

    /**
     * Keyed by exact namespaced id; has, get and craftCost do no normalising, so a key must carry
     * its "minecraft:" prefix.
     */
    private final Map<String, Recipe> recipes = new HashMap<>();

    public CraftBook() {
        loadDefaults();
    }

    public int size() {
        return recipes.size();
    }

    public boolean has(String itemId) {
        return recipes.containsKey(itemId);
    }

    public Recipe get(String itemId) {
        return recipes.get(itemId);
    }

    /**
     * Marginal cost of one item crafted from raw ingredient market prices,
     * recursing through sub-recipes. Returns -1 when any leaf has no known
     * market price, because a partial sum would read as a real price.
     */
    public long craftCost(String itemId, ToLongFunction<String> price) {
        // Each top-level call starts a fresh visiting set.
        return craftCost(itemId, price, 0, new HashSet<>());
    }

    private long craftCost(String itemId, ToLongFunction<String> price, int depth, Set<String> visiting) {
        Recipe recipe = recipes.get(itemId);
        // Returns -1 for an item with no recipe, for a path deeper than MAX_DEPTH, and for an item
        // already on the current path, such as a user recipe making A from B and B from A.
        if (recipe == null || depth > MAX_DEPTH || !visiting.add(itemId)) return -1L;
        try {
            long total = 0L;
            for (Map.Entry<String, Integer> ing : recipe.ingredients.entrySet()) {
                // A market price wins even when crafting would be cheaper; a negative value means
                // the item has no market price.
                long unit = price.applyAsLong(ing.getKey());
                if (unit < 0) unit = craftCost(ing.getKey(), price, depth + 1, visiting);
                // One unpriceable ingredient makes the whole item unpriceable.
                if (unit < 0) return -1L;
                // Ingredient counts below 1 count as 1.
                total += unit * Math.max(1, ing.getValue());
            }
            int yield = Math.max(1, recipe.yield);
            // Integer division truncates. Example with oak_log at 100 and iron_ingot at 50,
            // everything else unpriced: oak_planks = 100/4 = 25, stick = 2·25/4 = 12, rail = (6·50
            // + 12)/16 = 19.
            return total / yield;
        } finally {
            // Removing the item on the way out, early -1 returns included, lets the same item
            // reached again through a sibling ingredient be priced normally rather than treated as
            // a cycle.
            visiting.remove(itemId);
        }
    }

    /** Writes a template on first run and merges user entries over the builtins. */
    public void loadOverrides(Path configDir) {
        Path file = configDir.resolve("recipes.json");
        try {
            if (!Files.exists(file)) {
                // On first run only the template is written. Its entries are copies of built-ins,
                // so nothing is merged until the next call finds the file.
                writeTemplate(file);
                return;
            }
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // The template's "_comment" block explains the format and is not a recipe.
            if (json.isJsonObject()) json.getAsJsonObject().remove("_comment");
            // The "_comment" array was removed first because it cannot bind to Recipe. Any entry
            // of the wrong shape throws a JsonSyntaxException, caught below, so the whole file's
            // overrides are dropped.
            Map<String, Recipe> user = GSON.fromJson(json, new TypeToken<Map<String, Recipe>>() {}.getType());
            // Null when the file's content is JSON null.
            if (user == null) return;
            // User entries override the built-ins.
            user.forEach((k, v) -> {
                // Entries with a null value or no ingredients are skipped, leaving the built-in of
                // that id in place.
                if (v != null && v.ingredients != null && !v.ingredients.isEmpty()) recipes.put(k, v);
            });
            LOGGER.info("[VelneVex] merged {} user recipes", user.size());
        } catch (IOException | RuntimeException e) {
            // A read or parse failure only logs a warning; the built-in recipes stay usable.
            LOGGER.warn("[VelneVex] could not read recipes.json: {}", e.toString());
        }
    }

    private void writeTemplate(Path file) throws IOException {
        // Creates the config directory if it does not exist yet.
        Files.createDirectories(file.getParent());
        // Emit some builtins as the template so players edit real entries, and a
        // comment block explains the format, because json has no comments.
        Map<String, Recipe> sample = new LinkedHashMap<>();
        // These lookups need loadDefaults to have run, which the constructor guarantees before any
        // call can reach here.
        sample.put("minecraft:charcoal_block", recipes.get("minecraft:charcoal_block"));
        sample.put("minecraft:observer", recipes.get("minecraft:observer"));
        String header = """
                {
                  "_comment": [
                    "Extra crafting costs for the AH cost column. Anything here overrides the built-ins.",
                    "Format: \\"<result item id>\\": { \\"yield\\": <count made>, \\"ingredients\\": { \\"<item id>\\": <count> } }",
                    "Ingredient prices come from live Auction House listings, so this answers",
                    "'what would it cost to make one right now', not 'what did it cost you'.",
                    "Delete an entry to fall back to the built-in recipe."
                  ],
                """;
        // Gson's output begins with '{'. The slice after that brace continues the header's open
        // object, so the file reads as one object whose first key is "_comment".
        String body = GSON.toJson(sample);
        // Splice our comment header in front of the generated object.
        String merged = header + body.substring(body.indexOf('{') + 1);
        Files.writeString(file, merged, StandardCharsets.UTF_8);
    }

    /**
     * pairs alternates item id and count. A trailing odd element is ignored, any other types throw
     * ClassCastException, and a later put for the same result replaces the earlier one.
     */
    private void put(String result, int yield, Object... pairs) {
        Map<String, Integer> ing = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            ing.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        recipes.put(result, new Recipe(yield, ing));
    }

    private void loadDefaults() {
        // --- Storage blocks: one block from its units. ---
        compact("minecraft:iron_block", "minecraft:iron_ingot");
        compact("minecraft:gold_block", "minecraft:gold_ingot");
        compact("minecraft:diamond_block", "minecraft:diamond");
        compact("minecraft:emerald_block", "minecraft:emerald");
        compact("minecraft:netherite_block", "minecraft:netherite_ingot");
        compact("minecraft:lapis_block", "minecraft:lapis_lazuli");
        compact("minecraft:redstone_block", "minecraft:redstone");
        compact("minecraft:coal_block", "minecraft:coal");
        compact("minecraft:charcoal_block", "minecraft:charcoal");
        compact("minecraft:copper_block", "minecraft:copper_ingot");
        compact("minecraft:raw_iron_block", "minecraft:raw_iron");
        compact("minecraft:raw_gold_block", "minecraft:raw_gold");
        compact("minecraft:raw_copper_block", "minecraft:raw_copper");
        compact("minecraft:amethyst_block", "minecraft:amethyst_shard");
        compact("minecraft:slime_block", "minecraft:slime_ball");
        // Honey and quartz blocks take 4 units instead of the default 9.
        compact("minecraft:honey_block", "minecraft:honey_bottle", 4);
        compact("minecraft:hay_block", "minecraft:wheat");
        compact("minecraft:bone_block", "minecraft:bone_meal");
        compact("minecraft:dried_kelp_block", "minecraft:dried_kelp");
        compact("minecraft:quartz_block", "minecraft:quartz", 4);

        // --- Redstone components. ---
        put("minecraft:observer", 1, "minecraft:cobblestone", 6, "minecraft:redstone", 2, "minecraft:quartz", 1);
        put("minecraft:repeater", 1, "minecraft:redstone_torch", 2, "minecraft:redstone", 1, "minecraft:stone", 3);
        put("minecraft:comparator", 1, "minecraft:redstone_torch", 3, "minecraft:quartz", 1, "minecraft:stone", 3);
        put("minecraft:target", 1, "minecraft:redstone", 4, "minecraft:hay_block", 1);
        put("minecraft:hopper", 1, "minecraft:iron_ingot", 5, "minecraft:chest", 1);
        put("minecraft:chest", 1, "minecraft:oak_planks", 8);
        put("minecraft:piston", 1, "minecraft:oak_planks", 3, "minecraft:cobblestone", 4, "minecraft:iron_ingot", 1, "minecraft:redstone", 1);
        put("minecraft:sticky_piston", 1, "minecraft:piston", 1, "minecraft:slime_ball", 1);
        put("minecraft:dispenser", 1, "minecraft:cobblestone", 7, "minecraft:bow", 1, "minecraft:redstone", 1);
        put("minecraft:dropper", 1, "minecraft:cobblestone", 7, "minecraft:redstone", 1);
        put("minecraft:redstone_torch", 1, "minecraft:stick", 1, "minecraft:redstone", 1);
        put("minecraft:redstone_lamp", 1, "minecraft:redstone", 4, "minecraft:glowstone", 1);
        put("minecraft:tnt", 1, "minecraft:gunpowder", 5, "minecraft:sand", 4);
        // Yield 16 spreads the ingredient cost across sixteen rails in craftCost.
        put("minecraft:rail", 16, "minecraft:iron_ingot", 6, "minecraft:stick", 1);
        put("minecraft:powered_rail", 6, "minecraft:gold_ingot", 6, "minecraft:stick", 1, "minecraft:redstone", 1);

        // --- Basic intermediate crafting ---
        put("minecraft:oak_planks", 4, "minecraft:oak_log", 1);
        put("minecraft:stick", 4, "minecraft:oak_planks", 2);
        put("minecraft:stone", 1, "minecraft:cobblestone", 1);
        put("minecraft:glowstone", 1, "minecraft:glowstone_dust", 4);
        // Three bone meal per bone, so bone_block (9 bone meal) can price back to 3 bones when
        // bone meal has no market price.
        put("minecraft:bone_meal", 3, "minecraft:bone", 1);

    }

    private void compact(String block, String unit) {
        // Storage blocks default to nine units each.
        compact(block, unit, 9);
    }

    private void compact(String block, String unit, int count) {
        put(block, 1, unit, count);
    }
}
