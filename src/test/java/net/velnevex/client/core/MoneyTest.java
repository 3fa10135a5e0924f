/*
 * Pins down Money's contract through JUnit assertions. parseStrict turns the server's amount forms
 * into whole coins: comma-grouped digits, decimals with a k, m, b or t suffix in either case, an
 * optional dollar sign and surrounding spaces. Any other input gives Long.MIN_VALUE. exact,
 * compact, compactSigned and count render amounts as text for chat and tables.
 */
package net.velnevex.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Money parsing and formatting as chat lines and table cells need them. */
class MoneyTest {

    @Test
    void parseStrictReadsEveryServerForm() {
        assertEquals(1_000L, Money.parseStrict("1,000"));
        assertEquals(1_234_567L, Money.parseStrict("1,234,567"));
        assertEquals(1_500_000L, Money.parseStrict("1.5m"));
        // A space between the number and its suffix is allowed, so 2 times 1,000 gives 2,000.
        assertEquals(2_000L, Money.parseStrict("2 k"));
        assertEquals(1_400_000L, Money.parseStrict("$1.4m"));
        assertEquals(12_500L, Money.parseStrict("12.5K"));
        assertEquals(3_000_000_000L, Money.parseStrict("3b"));
        assertEquals(1_000_000_000_000L, Money.parseStrict("1T"));
        assertEquals(950L, Money.parseStrict(" 950 "));
        // Fractions of a coin are dropped.
        assertEquals(1L, Money.parseStrict("1.99"));
    }

    @Test
    void parseStrictRejectsAnythingElse() {
        // Long.MIN_VALUE marks rejection, and the loop requires it for null as well.
        // "99999999999999999999" and "9223372036854775808" are one past Long.MAX_VALUE or more.
        // "10000000t" is 10^7 times 10^12 = 10^19, which overflows only after the suffix is
        // applied.
        for (String bad : new String[] {null, "", "  ", "abc", "1..2", "-5", "1,00", "1,0000", ",100",
                "1.", ".5k", "5x", "1.5mm", "k", "$", "99999999999999999999", "9223372036854775808",
                "10000000t"}) {
            assertEquals(Long.MIN_VALUE, Money.parseStrict(bad), "should reject: " + bad);
        }
    }

    @Test
    void formatsExactCompactSignedAndCount() {
        assertEquals("$1,234,567", Money.exact(1_234_567));
        // The minus sign goes before the dollar sign.
        assertEquals("-$1,500", Money.exact(-1_500));
        assertEquals("$950", Money.compact(950));
        assertEquals("$1.5K", Money.compact(1_500));
        assertEquals("$2M", Money.compact(2_000_000));
        assertEquals("$100K", Money.compact(100_000));
        // Rounding up to 1000 of a unit moves to the next unit.
        assertEquals("$1M", Money.compact(999_960));
        assertEquals("-$300", Money.compact(-300));
        assertEquals("+$1.5K", Money.compactSigned(1_500));
        assertEquals("-$300", Money.compactSigned(-300));
        // Zero takes no plus sign, so only amounts above zero get "+".
        assertEquals("$0", Money.compactSigned(0));
        assertEquals("1,234", Money.count(1_234));
        assertEquals("7", Money.count(7));
    }
}
