package net.velnevex.client.store;

/**
 * User configuration persisted to {@code config.json} in the store root.
 *
 * <p>Fields are public and mutable: Gson fills them directly and the rest
 * of the mod reads them without accessors.
 */
public final class Config {

    /** Server hostname fragment required before attribution activates. */
    public String serverFilter = "donutsmp";

    /** Record sales from /ah chat. */
    public boolean trackAuction = true;

    /** Record sales from /sell chat. */
    public boolean trackSellCommand = true;

    /** Donut Market API key. Empty disables market pricing. */
    public String apiKey = "";

    /** Store an API key automatically when one is seen. */
    public boolean autoCaptureApiKey = true;

    /** Enable live market lookups. */
    public boolean enableMarketPricing = true;

    /** Enable automatic raw-material cost estimates for craftable items. */
    public boolean enableCraftPricing = true;

    /** Minutes to keep sell/auction market observations fresh. */
    public int marketCacheMinutes = 10;

    /** Maximum listing pages fetched by one market refresh. */
    public int marketPagesPerRefresh = 12;

    /** Enable lifetime transaction-page backfill from the Donut HTTP API. */
    public boolean enableTransactionBackfill = true;

    /** Seconds between lifetime transaction-page requests. */
    public int transactionPollSeconds = 30;

    /** Enable offline sale/stock reconciliation through the Donut HTTP API. */
    public boolean enableOfflineBackfill = true;

    /** Minutes between offline sale/stock snapshots during a session. */
    public int offlineSnapshotMinutes = 5;

    /** Shop listing pages scanned per offline snapshot. */
    public int offlineScanPages = 5;

    /** Lifetime transaction pages checked to recover missed sells. */
    public int offlineTransactionPages = 10;

    /** Upper bound on market searches per offline settlement pass. */
    public int offlineMaxSearchesPerReconcile = 25;

    /** Sales shown in the Recent tab. */
    public int recentLimit = 100;

    /** Separate All-time rows for the same item with different enchantment sets. */
    public boolean separateEnchantVariants = true;

    /** Print a line in chat on every recorded sale. */
    public boolean announceSales = true;

    /** Print chat diagnostics. */
    public boolean debugChat = false;

    /** Also read action-bar (overlay) messages for sales. */
    public boolean matchOverlayMessages = true;

    /** Record a /sell total that no closed sell screen explains, as an unattributed sale. */
    public boolean recordUnattributedSells = false;

    /** Last-used sort column name. */
    public String sortKey = "EARNED";

    /** Last-used sort direction. */
    public boolean sortDescending = true;
}
