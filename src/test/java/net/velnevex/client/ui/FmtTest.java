/*
 * Tests Fmt's screen helpers against a Font that counts every character as six pixels wide.
 * ellipsise shortens a string with a trailing ellipsis so it fits a width, and wrap breaks text at
 * spaces into lines within a width. percent prints one decimal place. absolute and relative turn
 * epoch milliseconds into a local date and time or an age.
 */
package net.velnevex.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

/** Text fitting and time formatting for the screens. */
class FmtTest {

    /** Widths are fixed here, so the tests do not depend on the font stand-in. */
    private static final Font FONT = new Font() {
        @Override
        public int width(String text) {
            // At six per character, widths are easy to count: 42 holds exactly seven characters,
            // the ellipsis included.
            return text.length() * 6;
        }
    };

    @Test
    void ellipsiseCutsOnlyWhatDoesNotFit() {
        assertEquals("Diamond", Fmt.ellipsise(FONT, "Diamond", 42));
        String cut = Fmt.ellipsise(FONT, "Diamond Sword", 42);
        assertTrue(cut.endsWith("…") && FONT.width(cut) <= 42, cut);
        // "Diamond Sword" is 78 wide, so six characters plus the ellipsis (42) are kept.
        assertEquals("Diamon…", cut);
        // No trailing space before the ellipsis.
        assertEquals("Diamond…", Fmt.ellipsise(FONT, "Diamond Sword", 54));
        // A width of 3 is less than one character, so not even the ellipsis fits and the result is
        // empty.
        assertEquals("", Fmt.ellipsise(FONT, "Diamond Sword", 3));
    }

    @Test
    void wrapBreaksBetweenWordsWithinTheWidth() {
        List<String> lines = Fmt.wrap(FONT, "Sell something and it will appear here.", 90);
        // At 90, a line holds 15 characters. "Sell something" is 14, and adding " and" would make
        // 18.
        assertEquals(List.of("Sell something", "and it will", "appear here."), lines);
        // "supercalifragilistic" is 20 characters, or 120 wide, so wrap must split inside the word
        // to keep every line within 60.
        for (String line : Fmt.wrap(FONT, "a supercalifragilistic word", 60)) {
            assertTrue(FONT.width(line) <= 60, line);
        }
    }

    @Test
    void percentAndTimes() {
        assertEquals("12.5%", Fmt.percent(12.5));
        assertEquals("-3.0%", Fmt.percent(-3));
        // The instant is built in the system time zone, so absolute, which shows local time, gives
        // the same wall-clock text on any machine.
        long local = LocalDateTime.of(2025, 1, 31, 14, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("2025-01-31 14:05", Fmt.absolute(local));
        long now = System.currentTimeMillis();
        assertEquals("just now", Fmt.relative(now - 10_000));
        // The extra second keeps each age clear of a unit boundary while the test runs.
        assertEquals("5m ago", Fmt.relative(now - 5 * 60_000 - 1_000));
        assertEquals("3h ago", Fmt.relative(now - 3 * 3_600_000 - 1_000));
        assertEquals("2d ago", Fmt.relative(now - 2 * 86_400_000L - 1_000));
    }
}
