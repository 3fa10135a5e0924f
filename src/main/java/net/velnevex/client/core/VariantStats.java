package net.velnevex.client.core;

import java.util.List;

/**
 * One All-time row: every sale of one variant added up, plus the cost the pricing pass found.
 */
public final class VariantStats {

    /** How {@link #unitCost} was worked out. */
    public enum CostBasis {
        MARKET("AH listing"),
        CRAFT("craft from AH ingredients"),
        UNKNOWN("unknown");

        private final String label;

        CostBasis(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public final ItemVariant variant;
    public long units;
    public int sales;
    public long revenue;
    public long firstSaleTime;
    public long lastSaleTime;
    public long bestUnitPrice;
    public long auctionUnits;
    public long auctionRevenue;
    public long sellUnits;
    public long sellRevenue;
    /** Cost to replace one unit; -1 while unknown. */
    public long unitCost = -1;
    public CostBasis costBasis = CostBasis.UNKNOWN;
    /** The rows folded into this one when enchantments are merged; null for an ordinary row. */
    public List<VariantStats> mergedParts;

    public VariantStats(ItemVariant variant) {
        this.variant = variant;
    }

    public boolean hasCost() {
        return unitCost >= 0;
    }

    /** What all the units sold would cost to replace; 0 while the cost is unknown. */
    public long totalCost() {
        return hasCost() ? unitCost * units : 0;
    }

    public long profit() {
        return revenue - totalCost();
    }

    /** Profit as a percent of revenue; 0 when nothing was earned. */
    public double margin() {
        return revenue == 0 ? 0 : profit() * 100.0 / revenue;
    }

    public long avgUnitRevenue() {
        return revenue / Math.max(1, units);
    }
}
