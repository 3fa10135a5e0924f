package net.velnevex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 10: start, join and leave, chat sales, listings, /sell and the /ledger commands, through the launcher. */
class ChatJobsTest {
    /** Steve's offline profile id, which names his files. */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    @TempDir
    Path dir;

    private Path file(String name) {
        return dir.resolve("config/velnevex").resolve(name);
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startWritesTheConfigFilesAndRegistersTheCommands() throws Exception {
        String out = Host.play(dir, "/ledger status");
        assertTrue(Files.exists(file("config.json")));
        assertTrue(Files.exists(file("patterns.json")));
        assertTrue(Files.readString(file("recipes.json")).contains("minecraft:observer"));
        assertTrue(out.contains("[Ledger] Sales recorded: 0"), out);
    }

    @Test
    void joinOpensTheAccountHistoryAndLeaveWritesTheSnapshot() throws Exception {
        Host.play(dir, "join", "msg Your Diamond Sword sold to Alex for $1.5k");
        assertTrue(Files.exists(file("offline/" + STEVE + ".json")));
        String again = Host.play(dir, "join", "/ledger status", "leave", "join Alex", "/ledger status");
        assertTrue(again.contains("Sales recorded: 1  ·"), again);
        assertTrue(again.contains("Sales recorded: 0  ·"), again);
        // Singleplayer and servers outside the filter are never tracked.
        String other = Host.play(dir, "join Steve local", "msg Your Stick sold to Alex for $10",
                "join Steve mc.example.net", "msg Your Stick sold to Alex for $10", "/ledger status");
        assertFalse(other.contains("Recorded"), other);
        assertTrue(other.contains("Tracked server: no (filter: 'donutsmp')"), other);
    }

    @Test
    void auctionSaleFromChatIsRecordedOnceWithTheHoverItem() throws Exception {
        String out = Host.play(dir, "join",
                "msg Your Diamond Sword sold to Alex for $1.5k",
                "msg Your Diamond Sword sold to Alex for $1.5k",
                "hover diamond_sword sharpness=5 | Your Diamond Sword sold to Bob for $2k");
        assertEquals(1, count(out, "Recorded 1x Diamond Sword to Alex for $1,500"), out);
        assertTrue(out.contains("Recorded 1x Diamond Sword to Bob for $2,000"), out);
        String history = Files.readString(file("history/" + STEVE + ".jsonl"));
        assertEquals(2, history.lines().count());
        assertTrue(history.contains("chat text only"), history);
        assertTrue(history.contains("\"minecraft:sharpness\":5"), history);
    }

    @Test
    void listingFromTheHandIsPendingUntilItsSaleClaimsIt() throws Exception {
        String out = Host.play(dir, "join", "hold diamond_sword 1 sharpness=5", "/ah sell 2k", "/ledger pending",
                "msg Your Diamond Sword sold to Alex for $2k", "/ledger pending");
        assertTrue(out.contains("1x Diamond Sword listed at $2,000"), out);
        assertTrue(out.contains("No listings are waiting for a payout."), out);
        String history = Files.readString(file("history/" + STEVE + ".jsonl"));
        assertTrue(history.contains("matched to your listing") && history.contains("minecraft:sharpness"), history);
    }

    @Test
    void sellScreenTotalIsSplitByLearnedBasePrices() throws Exception {
        String out = Host.play(dir, "join",
                "open Sell cobblestone 64", "close", "msg You sold 64 items for $1,000",
                "open Sell cobblestone 64 dirt 10", "close", "msg You sold 74 items for $1,500");
        assertTrue(out.contains("Recorded 64x Cobblestone for $1,000"), out);
        assertTrue(Files.readString(file("sell-base-prices.json")).contains("\"minecraft:cobblestone\": 15"));
        // Cobblestone takes its learned 15 each; dirt, with no base yet, takes the rest.
        assertTrue(out.contains("Recorded 64x Cobblestone for $960"), out);
        assertTrue(out.contains("Recorded 10x Dirt for $540"), out);
    }

    @Test
    void bareAmountIsExplainedByAClosedSellOrAPendingListing() throws Exception {
        String out = Host.play(dir, "join", "msg +$50",
                "open Sell diamond 2", "close", "msg +$1.4m",
                "hold emerald 3", "/ah sell 500", "bar +$500");
        assertFalse(out.contains("for $50\n"), out);
        assertTrue(out.contains("Recorded 2x Diamond for $1,400,000"), out);
        assertTrue(out.contains("Recorded 3x Emerald for $500"), out);
    }

    @Test
    void unattributedSellTotalsAreRecordedOnlyWhenSwitchedOn() throws Exception {
        String off = Host.play(dir, "join", "msg +$500 from /sell", "msg You sold 64 items for $1,000");
        assertFalse(off.contains("Recorded"), off);
        Files.writeString(file("config.json"), Files.readString(file("config.json"))
                .replace("\"recordUnattributedSells\": false", "\"recordUnattributedSells\": true"));
        String on = Host.play(dir, "join", "msg +$500 from /sell", "msg You sold 64 items for $1,000", "/ledger lines 1");
        assertTrue(on.contains("Recorded 1x Unattributed /sell for $500"), on);
        assertTrue(on.contains("Recorded 64x Unattributed /sell for $1,000"), on);
        assertTrue(on.replaceAll("#\\d+", "#").contains("[SELL] # You sold 64 items for $1,000"), on);
    }

    @Test
    void apiKeyIsCapturedFromChatOnceAndSetByCommand() throws Exception {
        String out = Host.play(dir, "join", "msg Your API key is: abcdefghijklmnop1234",
                "msg Your API key is: zzzzzzzzzzzzzzzzzzzz");
        assertEquals(1, count(out, "API key captured"), out);
        assertTrue(Files.readString(file("config.json")).contains("\"apiKey\": \"abcdefghijklmnop1234\""));
        String set = Host.play(dir, "/ledger key other_key-123", "/ledger status");
        assertTrue(set.contains("API key saved.") && set.contains("API key: set"), set);
        assertTrue(Files.readString(file("config.json")).contains("\"apiKey\": \"other_key-123\""));
    }

    @Test
    void linesTestAndDebugShowWhatTheServerSaid() throws Exception {
        String out = Host.play(dir, "join", "msg Welcome to the server", "msg +$1.4m from /sell",
                "bar +$20", "msg Your Stick sold to Alex for $10",
                "/ledger lines 3", "/ledger lines 500", "/ledger test sold to (?<buyer>\\w+) for \\$(?<amount>\\S+)",
                "/ledger test (", "/ledger debug on", "msg hello there", "/ledger debug off", "msg quiet now")
                .replaceAll("#\\d+", "#");
        assertTrue(out.contains("Last 3 server messages"), out);
        assertTrue(out.contains("[AH] # Your Stick sold to Alex for $10"), out);
        assertTrue(out.contains("[$] # (bar) +$20"), out);
        assertTrue(out.contains("[SELL] # +$1.4m from /sell"), out);
        assertFalse(out.contains("# Welcome"), out);
        assertTrue(out.contains("Integer must not be more than 200, found 500"), out);
        assertTrue(out.contains("amount=$10  item=-  count=-"), out);
        assertTrue(out.contains("Bad regex: Unclosed group"), out);
        assertTrue(out.contains("[chat] hello there") && !out.contains("[chat] quiet now"), out);
    }

    @Test
    void statusUndoReloadAndEnchantsCommands() throws Exception {
        String out = Host.play(dir, "join", "msg Your Stick sold to Alex for $10", "msg Your Bow sold to Bob for $20",
                "/ledger undo", "/ledger status", "/ledger enchants off", "/ledger status");
        assertTrue(out.contains("Removed the last entry: 1x Bow for $20"), out);
        assertTrue(out.contains("Sales recorded: 1  ·  variants: 1  ·  earned: $10"), out);
        assertTrue(out.contains("Enchant rows: folded"), out);
        assertEquals(1, Files.readString(file("history/" + STEVE + ".jsonl")).lines().count());
        assertTrue(Files.readString(file("config.json")).contains("\"separateEnchantVariants\": false"));
        // reload picks up an edited pattern file without a restart.
        Host host = new Host(dir);
        Files.writeString(file("patterns.json"), "{\"auctionSold\": [\"gone for (?<amount>\\\\d+)\"]}");
        String reloaded = host.play("join", "msg Sword gone for 70", "/ledger reload", "msg Sword gone for 80");
        assertFalse(reloaded.contains("for $70"), reloaded);
        assertTrue(reloaded.contains("Patterns and config reloaded.") && reloaded.contains("for $80"), reloaded);
    }
}
