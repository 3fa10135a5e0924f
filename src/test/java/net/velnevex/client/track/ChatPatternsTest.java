/*
 * Feeds sample server chat lines to a ChatPatterns built with its defaults and checks what each
 * matcher extracts. An auction line yields the amount, item name and buyer, a sell total yields
 * the amount and item count, and a bare amount counts as money gained. A line that fits none of
 * these gives null, or Long.MIN_VALUE for a money gain.
 */
package net.velnevex.client.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The default patterns against lines the server really prints. */
class ChatPatternsTest {

    private final ChatPatterns patterns = new ChatPatterns();

    @Test
    void auctionSaleLineGivesAmountItemAndBuyer() {
        ChatPatterns.AuctionSold sold = patterns.matchAuctionSold("Your Diamond Sword sold to Steve for $1.5k");
        assertEquals(new ChatPatterns.AuctionSold(1_500, "Diamond Sword", "Steve"), sold);
        // Both word orders, seller-first "sold to" and buyer-first "bought your", must fill the
        // same record fields.
        ChatPatterns.AuctionSold bought = patterns.matchAuctionSold("Alex bought your Elytra for $2,000,000");
        assertEquals(new ChatPatterns.AuctionSold(2_000_000, "Elytra", "Alex"), bought);
        assertNull(patterns.matchAuctionSold("Steve: anyone selling diamonds?"));
    }

    @Test
    void sellTotalLineGivesAmountAndCount() {
        assertEquals(new ChatPatterns.SellTotal(1_000, 64), patterns.matchSellTotal("You sold 64 items for $1,000"));
        // The item count may carry comma grouping, as in 1,234, while the amount uses the k
        // suffix: 25k is 25,000.
        assertEquals(new ChatPatterns.SellTotal(25_000, 1_234),
                patterns.matchSellTotal("You sold 1,234 items for $25k"));
        assertNull(patterns.matchSellTotal("Welcome back to the server!"));
    }

    @Test
    void bareAmountLineIsAMoneyGain() {
        assertEquals(1_400_000L, patterns.matchMoneyGain("+$1.4m"));
        assertEquals(950L, patterns.matchMoneyGain("  $950 "));
        assertEquals(Long.MIN_VALUE, patterns.matchMoneyGain("You have 3 homes"));
        // Zero is not a gain, so "+$0" is rejected like a line with no money in it.
        assertEquals(Long.MIN_VALUE, patterns.matchMoneyGain("+$0"));
    }
}
