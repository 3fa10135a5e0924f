package net.velnevex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 11, 13 and 14: the ledger screen, its CSV export and the player detail screen, opened and used through the
 * launcher at its 640x360 GUI (tabs at y 15: Recent x 240, All-time 350, Players 460, Summary 570; first table row
 * at y 60; search box at 50,50; filters at x 20, y 95 / 115 / 137; Refresh prices, Export CSV, Close at x 50,
 * y 275 / 300 / 320).
 */
class ScreenJobsTest {
    @TempDir
    Path dir;

    private static final String[] SALES = {
        "msg Your Diamond Sword sold to Alex for $1.5k", "msg Your Stick sold to Bob for $10",
        "msg Your Bow sold to Alex for $20", "open Sell cobblestone 64", "close", "msg You sold 64 items for $1,000"};

    @Test
    void ledgerScreenShowsTabsSearchFiltersSortAndTooltips() throws Exception {
        String empty = Host.play(dir, "join", "key", "click 240 15", "screen");
        assertTrue(empty.contains("[screen] Donut Ledger") && empty.contains("No sales recorded yet"), empty);

        String out = Host.play(dir, Host.seq("join", SALES, "/ledger", "click 350 15",
                "click 300 40", "screen", "click 50 50", "type stick", "screen", "press backspace", "press backspace",
                "press backspace", "press backspace", "press backspace", "click 20 115", "screen", "click 100 200",
                "press tab", "screen 250 60"));
        String[] frames = out.split("\\[screen\\]");
        // Sorted by units sold, high to low: the 64 cobblestone first.
        assertTrue(frames[1].contains("sorted by units sold (high to low)"), frames[1]);
        assertTrue(frames[1].indexOf("Cobblestone") < frames[1].indexOf("Bow"), frames[1]);
        assertTrue(Files.readString(dir.resolve("config/velnevex/config.json")).contains("\"sortKey\": \"SOLD\""));
        assertTrue(frames[2].contains("1 variants") && frames[2].contains("Stick"), frames[2]);
        assertFalse(frames[3].contains("Cobblestone"), frames[3]);
        assertTrue(frames[3].contains("3 variants"), frames[3]);
        // Tab moved on to Players; the mouse on the first row shows its tooltip.
        assertTrue(frames[4].contains("2 buyers") && frames[4].contains("[tooltip]\n  Alex"), frames[4]);
        assertTrue(frames[4].contains("Total paid: $1,520"), frames[4]);
    }

    @Test
    void pagingKeysMoveThroughALongTable() throws Exception {
        List<String> play = new ArrayList<>(List.of("join"));
        for (int i = 1; i <= 20; i++) play.add("msg Your Item" + (char) ('a' + i) + " sold to Alex for $" + (1000 - i));
        play.addAll(List.of("/ledger", "click 350 15", "screen", "press end", "screen", "press home", "screen"));
        String[] frames = Host.play(dir, play.toArray(String[]::new)).split("\\[screen\\]");
        assertTrue(frames[1].contains("Itemb") && !frames[1].contains("Itemu"), frames[1]);
        assertTrue(frames[2].contains("Itemu") && !frames[2].contains("Itemb"), frames[2]);
        assertEquals(frames[1], frames[3]);

        // Forty rows: one page down scrolls the 278 px body by 278 px, so the row 24th is cut at both ends and
        // shows only in the body's last 4 px, where it still takes the hover.
        play = new ArrayList<>(List.of("join"));
        for (int i = 0; i < 20; i++) play.add("msg Your Itemx" + (char) ('a' + i) + " sold to Alex for $" + (979 - i));
        play.addAll(List.of("/ledger", "click 350 15", "press pagedown", "screen 250 328"));
        String paged = Host.play(dir, play.toArray(String[]::new));
        assertTrue(paged.contains("[tooltip]\n  Itemxd"), paged);
    }

    @Test
    void exportWritesTheAllTimeOrPlayersFile() throws Exception {
        String out = Host.play(dir, Host.seq("join", SALES, "/ledger", "click 350 15",
                "click 50 300", "screen", "click 460 15", "click 50 300"));
        assertTrue(out.contains("Exported to velnevex-alltime-"), out);
        List<Path> files;
        try (Stream<Path> s = Files.list(dir.resolve("config/velnevex/exports"))) {
            files = s.sorted().toList();
        }
        assertEquals(2, files.size());
        String allTime = Files.readString(files.get(0));
        assertTrue(allTime.startsWith("item,enchantments,units_sold"), allTime);
        assertTrue(allTime.contains("\nminecraft:cobblestone,,64,1,1000,"), allTime);
        String players = Files.readString(files.get(1));
        assertTrue(players.contains("\nAlex,2,2,1520,760,760,"), players);
    }

    @Test
    void buyerDetailListsTheirPurchasesFiltersAndReturns() throws Exception {
        String out = Host.play(dir, Host.seq("join", SALES, "/ledger", "click 460 15",
                "click 300 60", "screen", "click 200 15", "type bow", "screen", "press escape", "screen",
                "click 460 15", "click 300 60", "click 30 15", "screen"));
        String[] frames = out.split("\\[screen\\]");
        assertTrue(frames[1].startsWith(" Purchases by Alex"), frames[1]);
        assertTrue(frames[1].contains("2 buys") && frames[1].contains("Diamond Sword") && frames[1].contains("Bow"),
                frames[1]);
        assertTrue(frames[2].contains("1 buy ") && !frames[2].contains("Diamond Sword"), frames[2]);
        assertTrue(frames[3].startsWith(" Donut Ledger"), frames[3]);
        assertTrue(frames[4].startsWith(" Donut Ledger"), frames[4]);
    }
}
