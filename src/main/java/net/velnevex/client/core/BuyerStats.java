package net.velnevex.client.core;

/** One Players row: every Auction House sale to one buyer added up. */
public final class BuyerStats {

    public final String name;
    public int sales;
    public long units;
    public long revenue;
    public long firstSaleTime;
    public long lastSaleTime;

    BuyerStats(String name) {
        this.name = name;
    }

    public long avgUnitRevenue() {
        return revenue / Math.max(1, units);
    }

    public long avgSaleRevenue() {
        return revenue / Math.max(1, sales);
    }
}
