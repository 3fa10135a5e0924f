package net.velnevex.client.core;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/** The columns the ledger tables can be sorted by. */
public enum SortKey {
    EARNED("earned", "Total money received for this item"),
    SOLD("units sold", "Units sold in total"),
    SALES("sale count", "Separate sale events"),
    AVG("average per unit", "Average money received per unit"),
    RECENT("last sale", "Time of the most recent sale"),
    NAME("name", "Item name"),
    COST("AH cost", "Cheapest current Auction House price for one, or the cost to craft it"),
    PROFIT("profit", "Money earned less what the units sold would cost to buy back now"),
    MARGIN("margin", "Profit as a percent of the money earned");

    private final String label;
    private final String help;

    SortKey(String label, String help) {
        this.label = label;
        this.help = help;
    }

    /** Shown in the status bar after "sorted by". */
    public String label() {
        return label;
    }

    /** The column header tooltip. */
    public String help() {
        return help;
    }

    /** Names read best A to Z; every number reads best high to low. */
    public boolean defaultDescending() {
        return this != NAME;
    }

    /**
     * Orders All-time rows low to high by this key; callers reverse it for high to low. For
     * cost, profit and margin the unpriced rows sort below every priced one, so high to low puts
     * them last.
     */
    public Comparator<VariantStats> comparator() {
        return switch (this) {
            case EARNED -> Comparator.comparingLong(s -> s.revenue);
            case SOLD -> Comparator.comparingLong(s -> s.units);
            case SALES -> Comparator.comparingLong(s -> s.sales);
            case AVG -> Comparator.comparingLong(VariantStats::avgUnitRevenue);
            case RECENT -> Comparator.comparingLong(s -> s.lastSaleTime);
            case NAME -> Comparator.comparing(SortKey::nameOf);
            case COST -> pricedFirst(s -> s.unitCost);
            case PROFIT -> pricedFirst(VariantStats::profit);
            case MARGIN -> pricedFirst(VariantStats::margin);
        };
    }

    private static Comparator<VariantStats> pricedFirst(ToDoubleFunction<VariantStats> value) {
        // false < true: unpriced rows are the "lowest", then priced rows by value.
        return Comparator.comparing(VariantStats::hasCost).thenComparingDouble(value);
    }

    private static String nameOf(VariantStats s) {
        // Core has no game access, so this is the custom name or the name made from the id.
        String name = s.variant.customName != null ? s.variant.customName : s.variant.fallbackName();
        return name.toLowerCase(Locale.ROOT);
    }
}
