/*
 * Keeps the client's shared services in static fields that init() builds once from the mod's
 * config directory. The store is created and its config loaded before anything calls config(). The
 * rest of the client reaches the ledger, pricing sources and chat tracking through these fields,
 * while onTrackedServer and accountId read the live Minecraft client. applyPricing combines a
 * market lookup with a recipe cost for plain items, then writes the cheaper known value and where
 * it came from into each row.
 */
package net.velnevex.client;

import java.nio.file.Path;
import java.util.List;

import net.velnevex.client.api.CraftBook;
import net.velnevex.client.api.DonutApi;
import net.velnevex.client.api.MarketIndex;
import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.core.Ledger;
import net.velnevex.client.core.VariantStats;
import net.velnevex.client.mc.ItemVariants;
import net.velnevex.client.store.Config;
import net.velnevex.client.store.LedgerStore;
import net.velnevex.client.track.BasePriceTable;
import net.velnevex.client.track.ChatLog;
import net.velnevex.client.track.ChatPatterns;
import net.velnevex.client.track.OfflineBackfill;
import net.velnevex.client.track.PendingListings;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Client-wide shared state: storage, ledger, pricing sources and chat tracking.
 */
public final class VelneVex {
    public static Path configDir;
    public static LedgerStore store;
    public static Ledger ledger;
    public static DonutApi api;
    public static MarketIndex market;
    public static CraftBook craftBook;
    public static ChatPatterns patterns;
    public static PendingListings pending;
    public static OfflineBackfill offline;
    public static BasePriceTable basePrices;
    public static final ChatLog chatLog = new ChatLog();

    private VelneVex() {}

    /**
     * Must run before any other member is used. Every field except chatLog stays null until here,
     * and config() dereferences store, so the store is built and loaded first. api is created
     * before market because market is given it.
     */
    public static void init() {
        configDir = FabricLoader.getInstance().getConfigDir().resolve("velnevex");
        store = new LedgerStore(configDir);
        store.loadConfig();
        ledger = new Ledger();
        patterns = new ChatPatterns();
        patterns.load(configDir);
        pending = new PendingListings();
        pending.load(configDir);
        offline = new OfflineBackfill();
        basePrices = new BasePriceTable();
        basePrices.load(configDir);
        craftBook = new CraftBook();
        craftBook.loadOverrides(configDir);
        // The key is read through a supplier so /ledger key takes effect at once.
        api = new DonutApi(() -> config().apiKey);
        market = new MarketIndex(api, config());
    }

    public static Config config() { return store.config(); }

    public static void saveConfig() { store.saveConfig(); }

    /** True when connected to a multiplayer server matching the configured filter. */
    public static boolean onTrackedServer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isLocalServer()) return false; //a singleplayer world is never tracked
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null) return false;
        String filter = config().serverFilter;
        // A null or blank filter tracks every multiplayer server. Otherwise the match is a
        // case-insensitive substring test on the address, e.g. filter "example" matches
        // "Play.Example.net".
        if (filter == null || filter.isBlank()) return true;
        return server.ip.toLowerCase().contains(filter.toLowerCase());
    }

    /** Stable identifier for the logged-in account, used to name its ledger file. */
    public static String accountId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getUser() != null && mc.getUser().getProfileId() != null)
            return mc.getUser().getProfileId().toString();
        // With no user or no profile id, the same fixed name is returned, so all such sessions
        // open the same account.
        return "default";
    }

    /**
     * Work out the best-known unit cost for each variant and how it was derived:
     * the cheaper of market and craft price, whichever is known, else UNKNOWN.
     */
    public static void applyPricing(List<VariantStats> rows) {
        Config cfg = config();
        // With market pricing off, every row is reset to unknown and craft pricing is skipped as
        // well, even if it is enabled.
        if (!cfg.enableMarketPricing) {
            for (VariantStats s : rows) { s.unitCost = -1; s.costBasis = VariantStats.CostBasis.UNKNOWN; }
            return;
        }
        for (VariantStats s : rows) {
            ItemVariant v = s.variant;
            // The price is requested before it is read. Any negative result counts as unknown in
            // the branches below, so a price not yet fetched leaves the row unknown or craft-based
            // for now.
            market.request(v.itemId, ItemVariants.searchTerm(v));
            long marketPrice = market.unitPrice(v.key());

            long craftPrice = -1;
            // Only variants whose enchantments are known to be empty, with no custom name and no
            // contents key, get a recipe cost.
            boolean plain = !v.enchantsUnknown && (v.enchants == null || v.enchants.isEmpty())
                    && v.customName == null && v.contentsKey == null;
            if (cfg.enableCraftPricing && plain && craftBook.has(v.itemId)) {
                // Queues market lookups for the recipe's ingredients, so that missing ingredient
                // prices can be filled on a later pass.
                queueIngredients(v.itemId, 0);
                craftPrice = craftBook.craftCost(v.itemId, id -> market.unitPrice(id));
            }

            // Ties go to the market: market 100 with craft 100 gives MARKET at 100, while craft 90
            // gives CRAFT at 90.
            if (marketPrice >= 0 && craftPrice >= 0) {
                if (craftPrice < marketPrice) { s.unitCost = craftPrice; s.costBasis = VariantStats.CostBasis.CRAFT; }
                else { s.unitCost = marketPrice; s.costBasis = VariantStats.CostBasis.MARKET; }
            } else if (marketPrice >= 0) {
                s.unitCost = marketPrice; s.costBasis = VariantStats.CostBasis.MARKET;
            } else if (craftPrice >= 0) {
                s.unitCost = craftPrice; s.costBasis = VariantStats.CostBasis.CRAFT;
            } else {
                s.unitCost = -1; s.costBasis = VariantStats.CostBasis.UNKNOWN;
            }
        }
    }

    /** Request market prices for a recipe's ingredients, a few levels deep. */
    private static void queueIngredients(String itemId, int depth) {
        // Calls at depths 0 through 3 request ingredients, covering four nested ingredient levels.
        // This limit also stops recursion when recipes refer to each other.
        if (depth > 3) return;
        CraftBook.Recipe r = craftBook.get(itemId);
        if (r == null) return;
        for (String ing : r.ingredients.keySet()) {
            // Each ingredient id is wrapped as a plain variant only to obtain its market search
            // term.
            ItemVariant iv = ItemVariant.of(ing);
            market.request(ing, ItemVariants.searchTerm(iv));
            queueIngredients(ing, depth + 1);
        }
    }
}
