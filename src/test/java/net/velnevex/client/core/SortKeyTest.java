/*
 * Checks SortKey comparators on VariantStats rows as the All-time screen uses them: the plain
 * comparator sorts low to high, and its reversed() form sorts high to low. row() builds each row,
 * and a negative unit cost marks it as unpriced. The first test requires unpriced rows to fall
 * last under COST, PROFIT and MARGIN when sorted high to low. The second fixes the default
 * direction for NAME and EARNED.
 */
package net.velnevex.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Sorting the All-time rows the way the screen does: comparator, reversed for high to low. */
class SortKeyTest {

    private static VariantStats row(String id, long revenue, long units, long unitCost) {
        VariantStats s = new VariantStats(ItemVariant.of(id));
        s.revenue = revenue;
        s.units = units;
        s.unitCost = unitCost;
        // A negative unitCost, such as -1, means no price and sets the basis to UNKNOWN; zero or
        // more counts as a MARKET price.
        s.costBasis = unitCost >= 0 ? VariantStats.CostBasis.MARKET : VariantStats.CostBasis.UNKNOWN;
        return s;
    }

    private static List<VariantStats> sorted(List<VariantStats> rows, SortKey key, boolean descending) {
        List<VariantStats> out = new ArrayList<>(rows);
        // reversed() flips the whole comparator. For unpriced rows to end up last when sorting
        // high to low, the plain comparator must rank them lowest.
        out.sort(descending ? key.comparator().reversed() : key.comparator());
        return out;
    }

    @Test
    void unpricedRowsComeLastWhenCostProfitOrMarginRunHighToLow() {
        // Unpriced rows earn the most, so a plain revenue or zero-cost fallback would put them first.
        VariantStats unpriced = row("minecraft:beacon", 1_000_000, 1, -1);
        VariantStats cheap = row("minecraft:dirt", 1_000, 10, 10);   // profit 900, margin 90%
        VariantStats dear = row("minecraft:elytra", 1_000, 1, 600);  // profit 400, margin 40%
        List<VariantStats> rows = List.of(unpriced, cheap, dear);
        assertEquals(List.of(dear, cheap, unpriced), sorted(rows, SortKey.COST, true));
        assertEquals(List.of(cheap, dear, unpriced), sorted(rows, SortKey.PROFIT, true));
        assertEquals(List.of(cheap, dear, unpriced), sorted(rows, SortKey.MARGIN, true));
    }

    @Test
    void comparatorIsLowToHighAndNamesSortAToZByDefault() {
        VariantStats apple = row("minecraft:apple", 300, 1, -1);
        VariantStats bow = row("minecraft:bow", 100, 5, -1);
        VariantStats cake = row("minecraft:cake", 200, 3, -1);
        List<VariantStats> rows = List.of(bow, cake, apple);
        // EARNED ascending orders by revenue: bow 100, cake 200, apple 300.
        assertEquals(List.of(bow, cake, apple), sorted(rows, SortKey.EARNED, false));
        // SOLD reversed orders by units: bow 5, cake 3, apple 1.
        assertEquals(List.of(bow, cake, apple), sorted(rows, SortKey.SOLD, true));
        boolean nameDescending = SortKey.NAME.defaultDescending();
        // The rows start as bow, cake, apple, and A to Z is expected. NAME's default must
        // therefore be ascending.
        assertEquals(List.of(apple, bow, cake), sorted(rows, SortKey.NAME, nameDescending));
        // The expected apple 300, cake 200, bow 100 means EARNED defaults to descending.
        assertEquals(List.of(apple, cake, bow), sorted(rows, SortKey.EARNED, SortKey.EARNED.defaultDescending()));
    }
}
