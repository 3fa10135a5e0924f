package net.velnevex.client.track;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "sell base price" table: a learned map of item id → the normal per-item unit price.
 * The table persists in {@code sell-base-prices.json}.
 */
public final class BasePriceTable {

    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // item id → normal per-item unit price. No ordering requirement.
    private final Map<String, Long> prices = new HashMap<>();
    private Path file;

    /** Loads the persisted prices, keeping only positive entries. */
    public void load(Path configDir) {
        this.file = configDir.resolve("sell-base-prices.json");
        prices.clear();
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // An empty file parses to null, which leaves the table empty.
            Map<String, Long> loaded = GSON.fromJson(json, new TypeToken<Map<String, Long>>() {}.getType());
            if (loaded != null) {
                // Null keys, null values and non-positive prices are dropped, so no stored price
                // can collide with the -1 that get() returns for an unlearned item.
                loaded.forEach((k, v) -> { if (k != null && v != null && v > 0) prices.put(k, v); });
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure leaves the table empty instead of failing load. The file
            // is left as is until the next save overwrites it.
            LOGGER.warn("[VelneVex] could not read sell base prices: {}", e.toString());
        }
    }

    public void save() {
        // Before load() there is no path, so learned prices stay in memory only.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(prices), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[VelneVex] could not write sell base prices", e);
        }
    }

    /**
     * Learn / confirm an item's normal unit price. Only writes when the price changes.
     */
    public synchronized void learn(String itemId, long unitPrice) {
        if (itemId == null || unitPrice <= 0) return;
        Long existing = prices.get(itemId);
        // This unboxes existing and compares values. Skipping an unchanged price avoids rewriting
        // the file on every confirmation.
        if (existing != null && existing == unitPrice) return;
        prices.put(itemId, unitPrice);
        save();
    }

    /** The known normal unit price for an item, or -1 when not yet learned. */
    public synchronized long get(String itemId) {
        Long v = prices.get(itemId);
        return v == null ? -1 : v;
    }

    public synchronized int size() {
        return prices.size();
    }

    /** Wipes the table (memory + disk). */
    public synchronized void clear() {
        prices.clear();
        save();
    }
}
