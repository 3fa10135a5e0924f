/*
 * Tests Ledger's rules from a fixed base time. Duplicate ids are refused, recent orders by sale
 * time, and snapshots keep insertion order. Buyer totals skip /sell sales and fold null or blank
 * buyers into one. The all-time view has one row per variant key, and chat rows with unknown
 * enchants can be matched, upgraded or repaired. The dirty stamp must change on each accepted
 * change and stay put on a refused one.
 */
package net.velnevex.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The ledger's rules as the tracker, the backfills and the screens rely on them. */
class LedgerTest {

    /**
     * Fixed base time in epoch milliseconds; each test offsets from it so windows and order are
     * exact.
     */
    private static final long T = 1_700_000_000_000L;

    private static ItemVariant variant(String id, Map<String, Integer> enchants, boolean unknown) {
        ItemVariant v = ItemVariant.of(id);
        v.enchants = enchants;
        v.enchantsUnknown = unknown;
        v.seal();
        return v;
    }

    private static ItemVariant plain(String id) {
        return variant(id, null, false);
    }

    /**
     * One unit with origin "test"; each call gets a fresh id.
     */
    private static SaleRecord sale(SaleSource source, ItemVariant v, long revenue, long time, String buyer) {
        return SaleRecord.create(source, v, 1, revenue, time, "test", buyer);
    }

    @Test
    void aRecordWithAKnownIdIsRefused() {
        Ledger ledger = new Ledger();
        ItemVariant dirt = plain("minecraft:dirt");
        // The same transaction row seen on two polls gets the same id.
        SaleRecord first = sale(SaleSource.AUCTION, dirt, 100, T, null);
        // apiId is built from time, key and revenue, so equal inputs give equal ids.
        first.id = SaleRecord.apiId(T, dirt.key(), 100);
        SaleRecord again = sale(SaleSource.AUCTION, dirt, 100, T, null);
        again.id = SaleRecord.apiId(T, dirt.key(), 100);
        assertTrue(ledger.add(first));
        long stamp = ledger.dirtyStamp();
        // Refused: size and dirty stamp stay as they were.
        assertFalse(ledger.add(again));
        assertEquals(1, ledger.size());
        assertEquals(stamp, ledger.dirtyStamp());
        // Live sales always get fresh ids, so two equal ones are both kept.
        assertTrue(ledger.add(sale(SaleSource.AUCTION, dirt, 100, T, null)));
        assertTrue(ledger.add(sale(SaleSource.AUCTION, dirt, 100, T, null)));
        assertNotEquals(stamp, ledger.dirtyStamp());
        assertEquals(3, ledger.size());
    }

    @Test
    void recentIsNewestFirstWhateverTheInsertionOrder() {
        Ledger ledger = new Ledger();
        ItemVariant dirt = plain("minecraft:dirt");
        SaleRecord middle = sale(SaleSource.AUCTION, dirt, 2, T + 2_000, null);
        SaleRecord oldest = sale(SaleSource.AUCTION, dirt, 1, T + 1_000, null);
        // Sources differ; the order still goes by time.
        SaleRecord newest = sale(SaleSource.SELL_COMMAND, dirt, 3, T + 3_000, null);
        ledger.add(middle);
        ledger.add(oldest);
        ledger.add(newest);
        assertEquals(List.of(newest, middle, oldest), ledger.recent(10));
        // The limit keeps the newest entries.
        assertEquals(List.of(newest, middle), ledger.recent(2));
    }

    @Test
    void undoRemovesTheLastAddedNotTheNewest() {
        Ledger ledger = new Ledger();
        ItemVariant dirt = plain("minecraft:dirt");
        SaleRecord live = sale(SaleSource.AUCTION, dirt, 1, T + 5_000, null);
        SaleRecord backfilled = sale(SaleSource.AUCTION, dirt, 2, T, null);
        ledger.add(live);
        ledger.add(backfilled);
        List<SaleRecord> all = ledger.snapshotAll();
        // The snapshot follows insertion order, so the backfilled row, though older, is last.
        assertEquals(List.of(live, backfilled), all);
        // What /ledger undo does.
        ledger.clear();
        // Reloading all but the last snapshot entry drops the backfilled row, not the live one
        // with the newest time.
        ledger.loadAll(new ArrayList<>(all.subList(0, all.size() - 1)));
        assertEquals(List.of(live), ledger.snapshotAll());
    }

    @Test
    void auctionSalesWithoutBuyerCountAsUnknownBuyer() {
        Ledger ledger = new Ledger();
        ItemVariant dirt = plain("minecraft:dirt");
        SaleRecord steve = sale(SaleSource.AUCTION, dirt, 500, T, "Steve");
        SaleRecord noName = sale(SaleSource.AUCTION, dirt, 100, T + 1, null);
        // A blank name is treated like a missing one.
        SaleRecord blank = sale(SaleSource.AUCTION, dirt, 200, T + 2, " ");
        ledger.add(steve);
        ledger.add(noName);
        ledger.add(blank);
        // The /sell sale has no buyer and is left out of the buyer list.
        ledger.add(sale(SaleSource.SELL_COMMAND, dirt, 900, T + 3, null));

        List<BuyerStats> buyers = ledger.buyers();
        assertEquals(2, buyers.size());
        BuyerStats unknown = buyers.stream().filter(b -> b.name.equals("Unknown buyer")).findFirst().orElseThrow();
        // The /sell sale is not a buyer's purchase.
        assertEquals(300, unknown.revenue);
        assertEquals(2, unknown.sales);
        // Newest first: blank at T + 2 before noName at T + 1.
        assertEquals(List.of(blank, noName), ledger.salesForBuyer("Unknown buyer"));
        assertEquals(List.of(steve), ledger.salesForBuyer("Steve"));
    }

    @Test
    void allTimeHasOneUnpricedRowPerVariantKey() {
        Ledger ledger = new Ledger();
        ItemVariant sword = plain("minecraft:diamond_sword");
        ItemVariant chatSword = variant("minecraft:diamond_sword", null, true);
        // Six-argument create without a buyer: 2 units for 1,000.
        ledger.add(SaleRecord.create(SaleSource.AUCTION, sword, 2, 1_000, T, "test"));
        ledger.add(SaleRecord.create(SaleSource.SELL_COMMAND, plain("minecraft:diamond_sword"), 1, 300, T + 9, "t"));
        // Unknown enchants make this a separate row, so there are 2 rows.
        ledger.add(SaleRecord.create(SaleSource.AUCTION, chatSword, 1, 700, T + 5, "test"));

        List<VariantStats> rows = ledger.allTime();
        assertEquals(2, rows.size());
        assertEquals(2, ledger.variantCount());
        VariantStats s = rows.getFirst();
        assertEquals(sword.key(), s.variant.key());
        assertEquals(3, s.units);
        assertEquals(2, s.sales);
        assertEquals(1_300, s.revenue);
        // The best unit price is the higher of 1,000 / 2 = 500 and 300 / 1 = 300.
        assertEquals(500, s.bestUnitPrice);
        assertEquals(2, s.auctionUnits);
        assertEquals(1, s.sellUnits);
        assertEquals(T, s.firstSaleTime);
        // First and last sale times span both sales of the key, T and T + 9.
        assertEquals(T + 9, s.lastSaleTime);
        assertFalse(s.hasCost());
        // No market price has been applied, so the cost basis is UNKNOWN.
        assertEquals(VariantStats.CostBasis.UNKNOWN, s.costBasis);
    }

    @Test
    void hasNearNeedsSameKeyAndPriceInsideTheWindow() {
        Ledger ledger = new Ledger();
        ItemVariant sword = plain("minecraft:diamond_sword");
        ledger.add(sale(SaleSource.AUCTION, sword, 1_000, T, null));
        // The window is inclusive: exactly 300,000 ms either side matches, 300,001 does not.
        assertTrue(ledger.hasNear(plain("minecraft:diamond_sword"), 1_000, T + 300_000, 300_000));
        assertTrue(ledger.hasNear(sword, 1_000, T - 300_000, 300_000));
        assertFalse(ledger.hasNear(sword, 1_000, T + 300_001, 300_000));
        // Revenue must match exactly.
        assertFalse(ledger.hasNear(sword, 1_001, T, 300_000));
        assertFalse(ledger.hasNear(variant("minecraft:diamond_sword", Map.of("minecraft:sharpness", 5), false),
                1_000, T, 300_000));
    }

    @Test
    void upgradeUnknownEnchantsGivesANearbyChatRowTheKnownVariant() {
        Ledger ledger = new Ledger();
        // A chat row with unknown enchants and a plain row at the same price and time.
        SaleRecord chat = sale(SaleSource.AUCTION, variant("minecraft:diamond_sword", null, true), 1_000, T, null);
        SaleRecord known = sale(SaleSource.AUCTION, plain("minecraft:diamond_sword"), 1_000, T, null);
        ledger.add(known);
        ledger.add(chat);
        ItemVariant api = variant("minecraft:diamond_sword", Map.of("minecraft:sharpness", 5), false);

        // Rejected on revenue, on a time outside the window, and on a different base item.
        assertFalse(ledger.upgradeUnknownEnchants(api, 1, 999, T, 300_000));
        assertFalse(ledger.upgradeUnknownEnchants(api, 1, 1_000, T + 300_001, 300_000));
        assertFalse(ledger.upgradeUnknownEnchants(plain("minecraft:bow"), 1, 1_000, T, 300_000));

        long stamp = ledger.dirtyStamp();
        // Accepted 60 s after the sale: the chat row takes the API variant object and its
        // quantity.
        assertTrue(ledger.upgradeUnknownEnchants(api, 2, 1_000, T + 60_000, 300_000));
        assertSame(api, chat.variant);
        assertEquals(2, chat.quantity);
        // The plain row, already known, is not touched.
        assertEquals("minecraft:diamond_sword", known.variant.key());
        assertNotEquals(stamp, ledger.dirtyStamp());
        // Nothing unknown is left to upgrade.
        assertFalse(ledger.upgradeUnknownEnchants(api, 1, 1_000, T, 300_000));
    }

    @Test
    void repairUnknownRowChangesOnlyTheRecordWithThatId() {
        Ledger ledger = new Ledger();
        SaleRecord chat = sale(SaleSource.AUCTION, variant("velnevex:unknown_item", null, true), 1_000, T, null);
        ledger.add(chat);
        ItemVariant listed = plain("minecraft:elytra");
        // An id that is not in the ledger changes nothing.
        assertFalse(ledger.repairUnknownRow("no-such-id", listed, 1, "x"));
        long stamp = ledger.dirtyStamp();
        // The matched row takes the new variant, the quantity and the origin text.
        assertTrue(ledger.repairUnknownRow(chat.id, listed, 3, "item recovered from listing"));
        assertSame(listed, chat.variant);
        assertEquals(3, chat.quantity);
        assertEquals("item recovered from listing", chat.origin);
        assertNotEquals(stamp, ledger.dirtyStamp());
    }
}
