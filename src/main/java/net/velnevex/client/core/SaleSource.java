package net.velnevex.client.core;

/** Where a sale happened. */
public enum SaleSource {
    AUCTION("Auction House", "AH"),
    SELL_COMMAND("/sell", "/sell");

    private final String label;
    private final String badge;

    SaleSource(String label, String badge) {
        this.label = label;
        this.badge = badge;
    }

    /** The full name, shown after "Sold via". */
    public String label() {
        return label;
    }

    /** The short form for the narrow "Via" column. */
    public String badge() {
        return badge;
    }
}
