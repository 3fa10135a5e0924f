package net.velnevex.client.core;

import java.util.UUID;

/**
 * One recorded sale, and one line of the JSONL history file. Public fields so Gson reads and
 * writes it directly.
 */
public final class SaleRecord {

    public String id;
    public SaleSource source;
    public ItemVariant variant;
    public int quantity;
    /** Money received for the whole quantity. */
    public long revenue;
    /** Epoch milliseconds. */
    public long time;
    /** How the item was worked out, shown in the tooltip. */
    public String origin;
    /** Who bought it, when the sale message named them; null otherwise. */
    public String buyer;

    public SaleRecord() {}

    public static SaleRecord create(SaleSource source, ItemVariant variant, int quantity, long revenue,
                                    long time, String origin) {
        return create(source, variant, quantity, revenue, time, origin, null);
    }

    /** A new record with a fresh random id, so two equal sales are still two records. */
    public static SaleRecord create(SaleSource source, ItemVariant variant, int quantity, long revenue,
                                    long time, String origin, String buyer) {
        SaleRecord r = new SaleRecord();
        r.id = UUID.randomUUID().toString();
        r.source = source;
        r.variant = variant;
        r.quantity = quantity;
        r.revenue = revenue;
        r.time = time;
        r.origin = origin;
        r.buyer = buyer;
        return r;
    }

    /**
     * The id of a sale taken from the API's transaction feed. The same row gives the same id on
     * every poll, so the ledger refuses it the second time.
     */
    public static String apiId(long when, String variantKey, long price) {
        return "api:" + when + ":" + price + ":" + variantKey;
    }

    /** What a history line needs to be usable; lines failing this are skipped on load. */
    public boolean isValid() {
        return id != null && !id.isBlank() && source != null && variant != null && variant.itemId != null
                && quantity > 0 && revenue >= 0;
    }

    public long revenuePerUnit() {
        return revenue / Math.max(1, quantity);
    }
}
