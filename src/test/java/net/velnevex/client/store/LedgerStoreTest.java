/*
 * Exercises LedgerStore's per-account JSONL history in a JUnit temporary directory. openAccount
 * ties the store to an account and loads any existing lines into the given Ledger, append adds one
 * sale per line, and rewrite replaces the file with the records passed in. Each test reads back
 * through a fresh Ledger, so the assertions check what survived on disk and that records return in
 * the order they were appended.
 */
package net.velnevex.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.core.Ledger;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.core.SaleSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSONL history: appended, reopened, rewritten. */
class LedgerStoreTest {

    @TempDir
    Path root;

    private static SaleRecord sale(String id, long revenue) {
        ItemVariant v = ItemVariant.of(id);
        // Two enchantments give the round trip something to rebuild. seal() follows the change,
        // just as loading must seal the variant again.
        v.enchants = new TreeMap<>(Map.of("minecraft:unbreaking", 3, "minecraft:efficiency", 5));
        v.seal();
        // Every sale shares quantity 2, source, timestamp, note and buyer, so records differ only
        // in item and revenue.
        return SaleRecord.create(SaleSource.AUCTION, v, 2, revenue, 1_700_000_000_000L, "test", "Steve");
    }

    private static List<String> ids(Ledger ledger) {
        return ledger.snapshotAll().stream().map(r -> r.id).toList();
    }

    @Test
    void appendedSalesComeBackOnReopenAndBrokenLinesAreSkipped() throws IOException {
        LedgerStore store = new LedgerStore(root);
        Ledger ledger = new Ledger();
        // The account name contains "!", and the reopen below must find the same history under
        // that exact name.
        store.openAccount("Steve!", ledger);
        SaleRecord a = sale("minecraft:diamond_pickaxe", 5_000);
        SaleRecord b = sale("minecraft:netherite_pickaxe", 9_000);
        store.append(a);
        // Two broken lines go between the sales: one is not JSON, and one has quantity 0.
        // Reopening must skip both and still return a then b.
        Files.writeString(store.historyFile(), "{not json\n{\"id\":\"x\",\"quantity\":0}\n",
                StandardOpenOption.APPEND);
        store.append(b);

        Ledger reopened = new Ledger();
        // A new LedgerStore on the same root shows the history comes from the file, not from the
        // first store's memory.
        new LedgerStore(root).openAccount("Steve!", reopened);
        assertEquals(List.of(a.id, b.id), ids(reopened));
        SaleRecord back = reopened.snapshotAll().getFirst();
        // The keys are not stored, so loading must seal the variant again.
        assertEquals(a.variant.key(), back.variant.key());
        // Suffix entries follow key order, with levels as Roman numerals: efficiency 5 becomes
        // "Efficiency V" ahead of "Unbreaking III".
        assertEquals("Efficiency V, Unbreaking III", back.variant.enchantSuffix());
        assertEquals("Steve", back.buyer);
        assertEquals(2, back.quantity);
    }

    @Test
    void rewriteReplacesTheWholeHistory() throws IOException {
        LedgerStore store = new LedgerStore(root);
        Ledger ledger = new Ledger();
        store.openAccount("acct", ledger);
        SaleRecord a = sale("minecraft:dirt", 1);
        SaleRecord b = sale("minecraft:stone", 2);
        store.append(a);
        store.append(b);
        // Only b is kept, so the two appended lines shrink to one.
        store.rewrite(List.of(b));
        assertEquals(1, Files.readAllLines(store.historyFile()).size());

        Ledger reopened = new Ledger();
        // The same store opens the account again, so openAccount must reload from the rewritten
        // file.
        store.openAccount("acct", reopened);
        assertEquals(List.of(b.id), ids(reopened));
    }
}
