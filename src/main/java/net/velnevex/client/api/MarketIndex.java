package net.velnevex.client.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.store.Config;

/**
 * Memory cache of market data fetched from the API, keyed by
 * {@link net.velnevex.client.core.ItemVariant} key.
 *
 * <p>Lookups are queued per base item id with {@link #request} and started by {@link #pump}.
 */
public final class MarketIndex {

    /** Cache entry. {@code found=false} means "we looked, the item isn't on the AH". */
    private record Entry(long unitPrice, long fetchedAt, boolean found) {}

    private final DonutApi api;
    private final Config config;

    /**
     * Keyed by variant key, so one lookup by base id can fill several entries.
     */
    private final Map<String, Entry> byVariant = new ConcurrentHashMap<>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Pending lookups in insertion order, mapping base id to search term. Guarded by synchronizing
     * on the map itself. putIfAbsent keeps the first term queued for an id.
     */
    private final Map<String, String> queue = new LinkedHashMap<>();
    /** Last fetch time per base item id, used for the cache TTL. */
    private final Map<String, Long> itemFetchedAt = new ConcurrentHashMap<>();
    private final AtomicInteger completedLookups = new AtomicInteger();
    private volatile long lastActivity;

    public MarketIndex(DonutApi api, Config config) {
        this.api = api;
        this.config = config;
    }

    private long ttlMillis() {
        // Settings below 1 minute count as 1, e.g. 5 gives 300000 ms.
        return Math.max(1, config.marketCacheMinutes) * 60_000L;
    }

    /** Queues a lookup for an item if its cache entry is missing or stale. */
    public void request(String itemId, String searchTerm) {
        if (!config.enableMarketPricing || itemId == null) return;
        if (!api.hasKey() || api.keyRejected()) return;
        Long fetched = itemFetchedAt.get(itemId);
        // The TTL is per base id, so a fresh lookup blocks re-queueing even for variants it did
        // not find.
        if (fetched != null && System.currentTimeMillis() - fetched < ttlMillis()) return;
        if (inFlight.contains(itemId)) return;
        synchronized (queue) {
            queue.putIfAbsent(itemId, searchTerm == null ? itemId : searchTerm);
        }
    }

    /** Cheapest known unit price for an exact variant, or -1. */
    public long unitPrice(String variantKey) {
        Entry e = byVariant.get(variantKey);
        return (e == null || !e.found()) ? -1L : e.unitPrice();
    }

    public boolean isKnown(String variantKey) {
        Entry e = byVariant.get(variantKey);
        return e != null && e.found();
    }

    /** True once we have confirmed this exact variant is not listed. */
    public boolean isConfirmedAbsent(String variantKey) {
        Entry e = byVariant.get(variantKey);
        return e != null && !e.found();
    }

    // --- status exposure ------------------------------------------------------

    public int pending() {
        synchronized (queue) {
            return queue.size() + inFlight.size();
        }
    }
    public int completedLookups() { return completedLookups.get(); }
    public long lastActivity() { return lastActivity; }

    /** Clears cached prices so they are fetched again. */
    public void invalidate() {
        byVariant.clear();
        itemFetchedAt.clear();
        completedLookups.set(0);
    }

    private static final int MAX_CONCURRENT = 3;

    /** Starts queued lookups up to a small concurrency cap. */
    public void pump() {
        if (!config.enableMarketPricing || !api.hasKey() || api.keyRejected()) return;
        // Zero or negative when enough lookups are already in flight, and then nothing starts.
        int slots = MAX_CONCURRENT - inFlight.size();
        while (slots > 0) {
            String itemId;
            String term;
            synchronized (queue) {
                if (queue.isEmpty()) return;
                var it = queue.entrySet().iterator();
                var first = it.next();
                itemId = first.getKey();
                term = first.getValue();
                it.remove();
            }
            // An id already in flight is dropped from the queue without using a slot.
            if (!inFlight.add(itemId)) continue;
            slots--;
            dispatch(itemId, term);
        }
    }

    private void dispatch(String itemId, String searchTerm) {
        api.auctionList(1, searchTerm, "lowest_price").whenComplete((res, err) -> {
            try {
                long now = System.currentTimeMillis();
                // Recorded even when the result is null, so a failed lookup waits a full TTL
                // before it is retried.
                itemFetchedAt.put(itemId, now);
                lastActivity = now;
                // A null result (no key, budget spent, HTTP error) leaves existing entries alone
                // and does not count as completed.
                if (res == null || res.result == null) return;
                // Keep the cheapest unit price per variant found on the result page.
                Map<String, Long> best = new HashMap<>();
                for (ApiModels.Listing listing : res.result) {
                    if (listing == null || listing.item == null) continue;
                    ItemVariant v = ApiVariants.from(listing.item);
                    if (v == null) continue;
                    long unit = ApiVariants.unitPrice(listing);
                    if (unit <= 0) continue;
                    // Only the first page sorted by lowest price is read. The cheapest listing
                    // there per variant wins.
                    best.merge(v.key(), unit, Math::min);
                }
                for (var e : best.entrySet()) {
                    // Overwrites older prices, including a confirmed-absent mark.
                    byVariant.put(e.getKey(), new Entry(e.getValue(), now, true));
                }
                completedLookups.incrementAndGet();
            } catch (Exception ignored) {
                // A failed lookup is simply retried after the TTL.
            } finally {
                inFlight.remove(itemId);
            }
        });
    }

    /** Marks a variant as confirmed-not-listed. */
    public void markAbsent(String variantKey) {
        // putIfAbsent never replaces a known price with an absent mark.
        byVariant.putIfAbsent(variantKey, new Entry(-1, System.currentTimeMillis(), false));
    }

    public Set<String> knownVariants() {
        // Returns a copy, so callers can iterate while lookups keep updating the map.
        return new LinkedHashSet<>(byVariant.keySet());
    }
}
