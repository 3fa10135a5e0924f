package net.velnevex.client.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which pending listing a received amount claims. */
class PendingListingsTest {

    @TempDir
    Path dir;

    /** Loads listings with chosen times, given as (item path, price, minutes ago). */
    private PendingListings listings(Object... rows) throws IOException {
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < rows.length; i += 3) {
            if (i > 0) json.append(',');
            json.append("{\"variant\":{\"itemId\":\"minecraft:").append(rows[i]).append("\"},\"count\":1,")
                .append("\"listedPrice\":").append(rows[i + 1]).append(",\"listedAt\":")
                .append(now - ((Integer) rows[i + 2]) * 60_000L).append('}');
        }
        Files.writeString(dir.resolve("pending-listings.json"), json.append(']'));
        PendingListings pending = new PendingListings();
        pending.load(dir);
        return pending;
    }

    @Test
    void anExactPriceOnAnyItemBeatsACloseOneOnTheGuessedItem() throws IOException {
        PendingListings pending = listings("diamond_sword", 1_000, 5, "bow", 1_200, 5);
        PendingListings.Entry e = pending.claim(1_200, 25, "minecraft:diamond_sword");
        assertEquals("minecraft:bow", e.variant.itemId);
        // With no exact price, the closest within tolerance is taken and removed.
        PendingListings.Entry close = pending.claim(1_100, 25);
        assertEquals("minecraft:diamond_sword", close.variant.itemId);
        assertEquals(0, pending.size());
    }

    @Test
    void theOldestOfEqualListingsIsClaimedFirst() throws IOException {
        PendingListings pending = listings("dirt", 500, 1, "dirt", 500, 60, "dirt", 500, 30);
        long first = pending.claim(500, 25).listedAt;
        long second = pending.claim(500, 25).listedAt;
        long third = pending.claim(500, 25).listedAt;
        assertTrue(first < second && second < third);
    }

    @Test
    void theItemGuessNarrowsTheMatchAndFallsBackToAnyItem() throws IOException {
        PendingListings pending = listings("diamond_sword", 1_000, 60, "bow", 1_000, 1,
                "elytra", 2_000, 5, "shield", 2_090, 5);
        assertEquals("minecraft:bow", pending.claim(1_000, 25, "MINECRAFT:BOW").variant.itemId);
        // The closer shield loses to the guessed elytra within tolerance.
        assertEquals("minecraft:elytra", pending.claim(2_100, 25, "minecraft:elytra").variant.itemId);
        // No listing of the guessed item: any item at that price.
        assertEquals("minecraft:diamond_sword", pending.claim(1_000, 25, "minecraft:stone").variant.itemId);
        // Outside the tolerance nothing is claimed.
        assertNull(pending.claim(3_000, 25, "minecraft:shield"));
        assertEquals(1, pending.size());
    }
}
