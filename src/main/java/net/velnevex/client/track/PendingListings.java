/*
 * Keeps an in-memory list of posted listings that have not yet been matched to a sale, backed by a
 * pretty-printed JSON file in the config directory. load must run first: it sets the file path
 * that save depends on, and it drops rows that are null, have no variant or are expired. add
 * records a listing, prunes by age and count, then writes the file. claim matches a received
 * amount to a row, first by exact price and then within a percentage tolerance, removes that row
 * and writes the file. All public methods except load and save are synchronized on the instance.
 */
package net.velnevex.client.track;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.velnevex.client.core.ItemVariant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listings you've posted that haven't sold yet. Persists across sessions
 * (pending-listings.json). Sales are matched by price.
 */
public final class PendingListings {
    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Thirty days in milliseconds (2,592,000,000), computed in long because the result exceeds the
     * int range.
     */
    private static final long EXPIRY_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    public static final class Entry {
        public ItemVariant variant;
        public int count = 1;
        public long listedPrice;
        /** Epoch milliseconds. */
        public long listedAt;

        public Entry() {}

        public Entry(ItemVariant variant, int count, long listedPrice, long listedAt) {
            this.variant = variant;
            this.count = count;
            this.listedPrice = listedPrice;
            this.listedAt = listedAt;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Null until load runs, and save does nothing while it is null.
     */
    private Path file;

    public void load(Path configDir) {
        file = configDir.resolve("pending-listings.json");
        entries.clear();
        if (!Files.exists(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            List<Entry> loaded = GSON.fromJson(json, new TypeToken<List<Entry>>(){}.getType());
            if (loaded != null) {
                long cutoff = System.currentTimeMillis() - EXPIRY_MILLIS;
                for (Entry e : loaded) {
                    if (e == null || e.variant == null) continue;
                    // Rows older than thirty days at load time are skipped, using the same cutoff
                    // as trim.
                    if (e.listedAt < cutoff) continue;
                    e.variant.seal();
                    entries.add(e);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[VelneVex] could not read pending listings: {}", e.toString());
        }
    }

    public void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[VelneVex] could not write pending listings", e);
        }
    }

    public synchronized void add(ItemVariant variant, int count, long price) {
        if (variant == null || price <= 0) return;
        // A count below 1 is stored as 1, and listedAt is stamped with the current time.
        entries.add(new Entry(variant, Math.max(1, count), price, System.currentTimeMillis()));
        // trim runs before save, so this write holds no expired rows and at most 256.
        trim();
        save();
    }

    public synchronized Entry claim(long received, int tolerancePercent) {
        return claim(received, tolerancePercent, null);
    }

    /**
     * Finds and removes a matching pending listing. When {@code itemIdGuess}
     * is non-null, the match is first restricted to entries with that item id
     * (or without a variant). Falls back to "any item" if nothing matches
     * with the guess.
     */
    public synchronized Entry claim(long received, int tolerancePercent, String itemIdGuess) {
        // Four attempts are made in order: exact price with the guess, exact price for any item,
        // within tolerance with the guess, and within tolerance for any item. The first hit is
        // removed and saved; otherwise the method returns null.
        Entry exact = pickExact(received, itemIdGuess);
        if (exact == null && itemIdGuess != null) exact = pickExact(received, null);
        if (exact != null) {
            entries.remove(exact);
            save();
            return exact;
        }
        Entry best = pickClosest(received, tolerancePercent, itemIdGuess);
        if (best == null && itemIdGuess != null) best = pickClosest(received, tolerancePercent, null);
        if (best != null) {
            entries.remove(best);
            save();
        }
        return best;
    }

    private Entry pickExact(long received, String itemIdGuess) {
        Entry exact = null;
        for (Entry e : entries) {
            if (e.listedPrice != received) continue;
            // Rows without a variant pass the item filter, and item ids are compared ignoring
            // case.
            if (itemIdGuess != null && e.variant != null && !itemIdGuess.equalsIgnoreCase(e.variant.itemId)) continue;
            // The same item and price can be listed more than once. Always
            // consume the oldest matching row first.
            if (exact == null || e.listedAt < exact.listedAt) {
                exact = e;
            }
        }
        return exact;
    }

    private Entry pickClosest(long received, int tolerancePercent, String itemIdGuess) {
        Entry best = null;
        long bestDelta = Long.MAX_VALUE;
        for (Entry e : entries) {
            if (itemIdGuess != null && e.variant != null && !itemIdGuess.equalsIgnoreCase(e.variant.itemId)) continue;
            long delta = Math.abs(e.listedPrice - received);
            // Integer division happens before the multiply. For example, listedPrice 1,250 at 2%
            // allows 12*2 = 24, so a received amount from 1,226 to 1,274 qualifies. Prices under
            // 100 give 0, so the floor of 1 still accepts an amount off by one.
            long allowed = Math.max(1L, (e.listedPrice / 100) * tolerancePercent);
            // The strict less-than keeps the earlier row in list order when two deltas tie.
            if (delta <= allowed && delta < bestDelta) {
                best = e;
                bestDelta = delta;
            }
        }
        return best;
    }

    /** Non-mutating: is there a pending listing whose price is within tolerance of {@code received}? */
    public synchronized boolean matches(long received, int tolerancePercent) {
        // Ignores item ids but applies the same rounded tolerance as pickClosest.
        for (Entry e : entries) {
            long delta = Math.abs(e.listedPrice - received);
            long allowed = Math.max(1L, (e.listedPrice / 100) * tolerancePercent);
            if (delta <= allowed) return true;
        }
        return false;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized List<Entry> snapshot() {
        // The copied list cannot be modified, but it holds the same Entry objects, so changing
        // their fields changes the stored rows.
        return List.copyOf(entries);
    }

    public synchronized void clear() {
        entries.clear();
        save();
    }

    /**
     * Entry defines no equals, so target must be the same object, for example one taken from
     * snapshot.
     */
    public synchronized boolean remove(Entry target) {
        if (target == null) return false;
        boolean removed = entries.remove(target);
        if (removed) save();
        return removed;
    }

    private void trim() {
        long cutoff = System.currentTimeMillis() - EXPIRY_MILLIS;
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (entry.listedAt < cutoff) it.remove();
        }
        while (entries.size() > 256) {
            // Entries are in insertion order (loaded rows in file order), so the oldest inserted
            // rows are dropped first.
            entries.removeFirst();
        }
    }
}
