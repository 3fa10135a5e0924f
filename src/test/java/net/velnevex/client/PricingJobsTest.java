/*
 * Launches the mod through Host against a local HTTP server that answers from the JSON arrays the
 * tests write. It checks market pricing, the backfill of the player's own transactions and the
 * offline reconciliation on join, using the text shown and the files written under the game
 * folder. The server starts once per class on a port the system picks. Its address goes into a
 * system property before any launch, so the mod's API client reads it. Each test writes
 * listings.json and transactions.json first and then plays lines. The ROUNDS lines give the
 * background jobs ticks and wall time to finish.
 */
package net.velnevex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.api.DonutApiServer;

/** Jobs 12, 15 and 16: prices, transaction backfill and offline backfill, against the API stand-in on this machine. */
class PricingJobsTest {
    /**
     * The key the server is started with; tests hand it to the mod by /ledger key or in
     * config.json, and a different key is used to bring about the rejected state.
     */
    private static final String KEY = "test-key-0123456789";
    /**
     * Seller object for the playing account: its uuid names the history and offline files read
     * below, and rows with this seller count as the player's own while the row sold by Alex is
     * skipped.
     */
    private static final String STEVE = "{\"name\": \"Steve\", \"uuid\": \"5627dd98-e6be-3c21-b8a8-e92344183641\"}";
    /**
     * Three rounds of 10 ticks and a 400 ms wait, about 1.2 s in all, so the background jobs get
     * both ticks and wall time to run.
     */
    private static final String[] ROUNDS = {"tick 10", "wait 400", "tick 10", "wait 400", "tick 10", "wait 400"};

    /**
     * Static so the folder lives as long as the class-wide server that was started with it; serve
     * writes into it.
     */
    @TempDir
    static Path data;
    private static DonutApiServer api;

    @TempDir
    Path dir;

    @BeforeAll
    static void startApi() throws Exception {
        // Port 0 lets the system pick a free port, which api.port() then reports.
        api = DonutApiServer.start(0, data, KEY);
        // Read once by the mod's API client, before any launch in this JVM.
        System.setProperty("velnevex.apiBase", "http://127.0.0.1:" + api.port());
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    /**
     * One listing row; seller is pasted in as raw JSON, so callers pass object text, and price is
     * for the whole stack, e.g. 6400 for 64 iron is 100 each.
     */
    private static String listing(String seller, String id, int count, long price) {
        return "{\"price\": " + price + ", \"seller\": " + seller + ", \"item\": {\"id\": \"" + id + "\", \"count\": " + count + "}}";
    }

    /**
     * A sold transaction row: the listing shape plus unixMillisDateSold, the sale time in epoch
     * milliseconds.
     */
    private static String sale(String seller, String id, int count, long price, long when) {
        return "{\"price\": " + price + ", \"unixMillisDateSold\": " + when + ", \"seller\": " + seller
                + ", \"item\": {\"id\": \"" + id + "\", \"count\": " + count + "}}";
    }

    private static void serve(String file, String... rows) throws Exception {
        // Joins the rows into a JSON array and replaces the file; with no rows it writes an empty
        // array.
        Files.writeString(data.resolve(file), "[" + String.join(",", rows) + "]");
    }

    @Test
    void allTimeRowsArePricedFromListingsOrCraftingAndTheKeyStateShows() throws Exception {
        String alex = "{\"name\": \"Alex\"}";
        // Unit prices: iron 100, stick 5; the two sword rows name the same item with and without
        // the namespace, at 1500 and 1200.
        serve("listings.json", listing(alex, "minecraft:iron_ingot", 64, 6400), listing(alex, "minecraft:stick", 64, 320),
                listing(alex, "diamond_sword", 1, 1500), listing(alex, "minecraft:diamond_sword", 1, 1200));
        serve("transactions.json");
        Host host = new Host(dir);
        // Records two sales: 16 rails through /sell for $1,000 and one Diamond Sword at auction
        // for $1k.
        host.play("/ledger key " + KEY, "join", "open Sell rail 16", "close", "msg You sold 16 items for $1,000",
                "hold diamond_sword", "/ah sell 1k", "msg Your Diamond Sword sold to Alex for $1k");
        // Opens the ledger on the All-time tab, lets pricing run, captures the screen, then clicks
        // Refresh prices and captures it again.
        String priced = host.play(Host.seq("join", "/ledger", "click 350 15", ROUNDS, "screen", "click 50 275", "screen"));
        // frames[0] is the output before the first capture, so frames[1] and frames[2] are the two
        // screens.
        String[] frames = priced.split("\\[screen\\]");
        // Rail: 6 iron at 100 and a stick at 5 make 16, so 37 each; the cheapest sword listing wins.
        assertTrue(frames[1].contains("$37") && frames[1].contains("+$408") && frames[1].contains("40.8%"), frames[1]);
        // The rail margin above is 1000 - 16 x 37 = 408, which is 40.8% of revenue; the sword,
        // costed at 1200 and sold for 1000, shows -$200.
        assertTrue(frames[1].contains("$1.2K") && frames[1].contains("-$200"), frames[1]);
        assertTrue(frames[1].contains("prices up to date"), frames[1]);
        // Right after Refresh the rows are being priced again and the old rail cost is no longer
        // shown.
        assertTrue(frames[2].contains("Re-pricing visible rows") && !frames[2].contains("$37"), frames[2]);

        // A wrong key plus ROUNDS gets the requests refused, which then shows in status and on
        // screen.
        host.play(Host.seq("/ledger key wrong-key", "join", "/ledger", ROUNDS));
        String status = host.play("join", "/ledger status", "/ledger", "screen");
        assertTrue(status.contains("API key: set but rejected") && status.contains("API key rejected"), status);

        Path config = dir.resolve("config/velnevex/config.json");
        // The replace relies on the exact spacing the mod writes into config.json; if it does not
        // match, nothing changes and the next assertion fails.
        Files.writeString(config, Files.readString(config).replace("\"enableMarketPricing\": true", "\"enableMarketPricing\": false"));
        // /ledger reload rereads the edited file without a new launch.
        assertTrue(host.play("/ledger reload", "/ledger", "screen").contains("pricing off"));
    }

    @Test
    void ownTransactionsAreBackfilledOnceAndUpgradeAChatOnlyRow() throws Exception {
        long now = System.currentTimeMillis();
        serve("listings.json");
        // Own rows: 3 diamonds a day ago for 3000 and 2 netherite ingots now for 200,000; the
        // emerald was sold by Alex.
        serve("transactions.json", sale(STEVE, "minecraft:diamond", 3, 3000, now - 86_400_000L),
                sale(STEVE, "minecraft:netherite_ingot", 2, 200_000, now),
                sale("{\"name\": \"Alex\"}", "minecraft:emerald", 1, 50, now));
        // The chat line records one netherite ingot with unknown enchants before the backfill runs
        // during ROUNDS.
        String first = Host.play(dir, Host.seq("/ledger key " + KEY, "join",
                "msg Your Netherite Ingot sold to Bob for $200k", ROUNDS));
        assertTrue(first.contains("Recorded 1x Netherite Ingot to Bob"), first);
        String history = Files.readString(dir.resolve("config/velnevex/history/5627dd98-e6be-3c21-b8a8-e92344183641.jsonl"));
        // The diamond sale was added from the API; the netherite row matched the chat row by price
        // and time, so it became 2 units with known enchants instead of being added again.
        assertTrue(history.contains("backfilled from API") && history.contains("minecraft:diamond"), history);
        assertTrue(history.contains("\"quantity\":2") && !history.contains("\"enchantsUnknown\":true"), history);
        assertFalse(history.contains("emerald"), history);

        // A second launch sees the same transactions; the count stays 2 because those rows are
        // already recorded.
        String again = Host.play(dir, Host.seq("join", ROUNDS, "/ledger status"));
        assertTrue(again.contains("Sales recorded: 2  ·"), again);
    }

    @Test
    void salesWhileAwayAreCountedOnJoinAndUnknownRowsRepaired() throws Exception {
        long now = System.currentTimeMillis();
        Path cfg = Files.createDirectories(dir.resolve("config/velnevex/history"));
        Files.writeString(cfg.resolve("5627dd98-e6be-3c21-b8a8-e92344183641.jsonl"), "{\"id\":\"chat-1\",\"source\":\"AUCTION\","
                + "\"variant\":{\"itemId\":\"velnevex:unknown_item\",\"enchantsUnknown\":true,\"customName\":\"Unknown item\"},"
                + "\"quantity\":1,\"revenue\":5000,\"time\":" + (now - 3_600_000L) + ",\"origin\":\"chat text only\"}\n");
        // A pending listing at the same 5000 price, listed two hours ago, that supplies the item
        // for the unknown row.
        Files.writeString(cfg.resolveSibling("pending-listings.json"), "[{\"variant\":{\"itemId\":\"minecraft:diamond_axe\","
                + "\"enchants\":{\"minecraft:efficiency\":4}},\"count\":1,\"listedPrice\":5000,\"listedAt\":" + (now - 7_200_000L) + "}]");
        Files.writeString(cfg.resolveSibling("config.json"), "{\"apiKey\": \"" + KEY + "\"}");
        // The player's pickaxe is still listed, so the offline snapshot taken on join includes it.
        serve("listings.json", listing(STEVE, "minecraft:diamond_pickaxe", 1, 1_500_000));
        serve("transactions.json");

        String first = Host.play(dir, "join", "wait 1500");
        assertTrue(first.contains("Recovered item names for 1 sale(s) from your listings."), first);
        Path snapshot = dir.resolve("config/velnevex/offline/5627dd98-e6be-3c21-b8a8-e92344183641.json");
        assertTrue(Files.readString(snapshot).contains("minecraft:diamond_pickaxe"));
        assertTrue(Files.readString(cfg.resolve("5627dd98-e6be-3c21-b8a8-e92344183641.jsonl")).contains("minecraft:diamond_axe"));

        // While away: the pickaxe listing sold, and so did five emeralds.
        serve("listings.json");
        serve("transactions.json", sale(STEVE, "minecraft:emerald", 5, 500, System.currentTimeMillis()));
        String back = Host.play(dir, "join", "wait 1500");
        // Two sales: the emerald from transactions, and the pickaxe counted because its listing is
        // gone, with its $1,500,000 listed price.
        assertTrue(back.contains("While you were away, 2 sale(s) were counted (1 confirmed from transactions)"
                + " (1 listings gone: $1,500,000)."), back);
        // The snapshot is rewritten with the listings as they are now.
        assertFalse(Files.readString(snapshot).contains("minecraft:diamond_pickaxe"));
    }

    @Test
    void listingsBeyondTheSearchCapOrWithAFailedSearchAreNotCountedAsSold() throws Exception {
        Path cfg = Files.createDirectories(dir.resolve("config/velnevex/offline"));
        // At most one listing search per reconcile and a single scan page.
        Files.writeString(cfg.resolveSibling("config.json"), "{\"apiKey\": \"" + KEY + "\", "
                + "\"offlineMaxSearchesPerReconcile\": 1, \"offlineScanPages\": 1}");
        // Snapshot from an hour ago with two own listings: pickaxe at 1,500,000 and axe at
        // 900,000.
        Files.writeString(cfg.resolve("5627dd98-e6be-3c21-b8a8-e92344183641.json"), "{\"lastDisconnectAt\": "
                + (System.currentTimeMillis() - 3_600_000L) + ", \"listings\": ["
                + "{\"variant\": {\"itemId\": \"minecraft:diamond_pickaxe\"}, \"count\": 1, \"price\": 1500000},"
                + "{\"variant\": {\"itemId\": \"minecraft:diamond_axe\"}, \"count\": 1, \"price\": 900000}]}");
        // Both are still listed, after a full scan page of others. Only the pickaxe is searched, and that
        // search fails on a row the mod cannot read; the one page scan succeeds.
        String[] rows = new String[48];
        java.util.Arrays.fill(rows, listing("{\"name\": \"Alex\"}", "minecraft:emerald", 1, 50));
        // Indices 45 and 46 hold the two own listings, after the 45 emerald rows.
        rows[45] = listing(STEVE, "minecraft:diamond_pickaxe", 1, 1_500_000);
        rows[46] = listing(STEVE, "minecraft:diamond_axe", 1, 900_000);
        // Alex's pickaxe with a string count: the row the pickaxe search cannot read.
        rows[47] = listing("{\"name\": \"Alex\"}", "minecraft:diamond_pickaxe", 1, 7).replace("\"count\": 1", "\"count\": \"x\"");
        serve("listings.json", rows);
        serve("transactions.json");

        String out = Host.play(dir, "join", "wait 1500", "/ledger status");
        // The axe went unsearched under the cap and the pickaxe search failed, so neither is taken
        // as sold.
        assertFalse(out.contains("While you were away"), out);
        assertTrue(out.contains("Sales recorded: 0"), out);
    }
}
