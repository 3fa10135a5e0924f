package net.velnevex.client.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The open account's sales in memory, in the order they were added.
 *
 * <p>Read on the client thread and written from API callbacks (through the client's task queue),
 * so every method is synchronized.
 */
public final class Ledger {

    /** The Players bucket for Auction House sales whose message named no buyer. */
    private static final String UNKNOWN_BUYER = "Unknown buyer";

    /** Newest time first; the stable sort keeps equal times in the order given. */
    private static final Comparator<SaleRecord> NEWEST_FIRST =
            Comparator.comparingLong((SaleRecord r) -> r.time).reversed();

    // Keyed by id: refuses duplicates and keeps insertion order for undo.
    private final LinkedHashMap<String, SaleRecord> records = new LinkedHashMap<>();
    private long stamp;

    /** Adds a sale; false when a sale with the same id is already here. */
    public synchronized boolean add(SaleRecord record) {
        if (records.containsKey(record.id)) return false;
        records.put(record.id, record);
        stamp++;
        return true;
    }

    /** Adds every record in order, skipping duplicate ids. */
    public synchronized void loadAll(List<SaleRecord> list) {
        for (SaleRecord r : list) records.putIfAbsent(r.id, r);
        stamp++;
    }

    public synchronized void clear() {
        records.clear();
        stamp++;
    }

    public synchronized int size() {
        return records.size();
    }

    /** Moves on every change, so screens rebuild only when it differs from what they last saw. */
    public synchronized long dirtyStamp() {
        return stamp;
    }

    /** Every record in insertion order; the last one is the most recently added. */
    public synchronized List<SaleRecord> snapshotAll() {
        return new ArrayList<>(records.values());
    }

    /** Up to {@code limit} records, newest sale time first. */
    public synchronized List<SaleRecord> recent(int limit) {
        // Reverse insertion first, so among equal times the later added comes first.
        List<SaleRecord> sorted = new ArrayList<>(records.sequencedValues().reversed());
        sorted.sort(NEWEST_FIRST);
        return new ArrayList<>(sorted.subList(0, Math.clamp(limit, 0, sorted.size())));
    }

    public synchronized long totalRevenue() {
        long sum = 0;
        for (SaleRecord r : records.values()) sum += r.revenue;
        return sum;
    }

    public synchronized long totalUnits() {
        long sum = 0;
        for (SaleRecord r : records.values()) sum += r.quantity;
        return sum;
    }

    /** Revenue of the sales at or after {@code sinceMillis}. */
    public synchronized long revenueSince(long sinceMillis) {
        long sum = 0;
        for (SaleRecord r : records.values()) {
            if (r.time >= sinceMillis) sum += r.revenue;
        }
        return sum;
    }

    /** Number of distinct variant keys sold. */
    public synchronized int variantCount() {
        Set<String> keys = new HashSet<>();
        for (SaleRecord r : records.values()) keys.add(r.variant.key());
        return keys.size();
    }

    /**
     * One fresh, unpriced row per variant key, in first-sale order. Fresh because the screen
     * prices and merges the rows it gets.
     */
    public synchronized List<VariantStats> allTime() {
        Map<String, VariantStats> rows = new LinkedHashMap<>();
        for (SaleRecord r : records.values()) {
            VariantStats s = rows.computeIfAbsent(r.variant.key(), k -> new VariantStats(r.variant));
            // The first sale sets both times; the fields start at 0.
            s.firstSaleTime = s.sales == 0 ? r.time : Math.min(s.firstSaleTime, r.time);
            s.lastSaleTime = s.sales == 0 ? r.time : Math.max(s.lastSaleTime, r.time);
            s.sales++;
            s.units += r.quantity;
            s.revenue += r.revenue;
            s.bestUnitPrice = Math.max(s.bestUnitPrice, r.revenuePerUnit());
            if (r.source == SaleSource.AUCTION) {
                s.auctionUnits += r.quantity;
                s.auctionRevenue += r.revenue;
            } else if (r.source == SaleSource.SELL_COMMAND) {
                s.sellUnits += r.quantity;
                s.sellRevenue += r.revenue;
            }
        }
        return new ArrayList<>(rows.values());
    }

    /** Auction House sales grouped by buyer; sales with no buyer count as "Unknown buyer". */
    public synchronized List<BuyerStats> buyers() {
        Map<String, BuyerStats> rows = new LinkedHashMap<>();
        for (SaleRecord r : records.values()) {
            // /sell has no buyer at all, so it never shows here.
            if (r.source != SaleSource.AUCTION) continue;
            BuyerStats s = rows.computeIfAbsent(buyerName(r), BuyerStats::new);
            // The first sale sets both times; the fields start at 0.
            s.firstSaleTime = s.sales == 0 ? r.time : Math.min(s.firstSaleTime, r.time);
            s.lastSaleTime = s.sales == 0 ? r.time : Math.max(s.lastSaleTime, r.time);
            s.sales++;
            s.units += r.quantity;
            s.revenue += r.revenue;
        }
        return new ArrayList<>(rows.values());
    }

    /** One buyer's Auction House sales, newest first; "Unknown buyer" gives the unnamed ones. */
    public synchronized List<SaleRecord> salesForBuyer(String name) {
        List<SaleRecord> out = new ArrayList<>();
        for (SaleRecord r : records.sequencedValues().reversed()) {
            if (r.source == SaleSource.AUCTION && buyerName(r).equals(name)) out.add(r);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    private static String buyerName(SaleRecord r) {
        return r.buyer == null || r.buyer.isBlank() ? UNKNOWN_BUYER : r.buyer;
    }

    /** Is there a sale of the same variant key at exactly this price within {@code window} ms of {@code when}? */
    public synchronized boolean hasNear(ItemVariant variant, long price, long when, long window) {
        String key = variant.key();
        for (SaleRecord r : records.values()) {
            if (r.revenue == price && Math.abs(r.time - when) <= window && r.variant.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives a nearby chat-only sale (same item id and price, enchantments unknown) the variant and
     * count the API now knows. Of several, the one closest in time is upgraded.
     *
     * @return true when a record was upgraded
     */
    public synchronized boolean upgradeUnknownEnchants(ItemVariant variant, int count, long price, long when,
                                                       long window) {
        SaleRecord best = null;
        for (SaleRecord r : records.values()) {
            if (!r.variant.enchantsUnknown || r.revenue != price
                    || !r.variant.itemId.equalsIgnoreCase(variant.itemId)) continue;
            long distance = Math.abs(r.time - when);
            if (distance <= window && (best == null || distance < Math.abs(best.time - when))) best = r;
        }
        if (best == null) return false;
        best.variant = variant;
        best.quantity = count;
        stamp++;
        return true;
    }

    /** Replaces the item of the record with this id; false when there is no such record. */
    public synchronized boolean repairUnknownRow(String id, ItemVariant variant, int count, String origin) {
        SaleRecord r = records.get(id);
        if (r == null) return false;
        r.variant = variant;
        r.quantity = count;
        r.origin = origin;
        stamp++;
        return true;
    }
}
