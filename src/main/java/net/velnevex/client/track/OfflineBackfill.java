/*
 * Remembers the player's own auction listings per account in a JSON file so that sales made while
 * offline can be counted on the next join. onJoin loads that account's snapshot, repairs
 * unknown-item ledger rows from the pending list, then reconciles. Reconciling adds or upgrades
 * ledger rows from transactions since the last disconnect, and counts remembered listings missing
 * from a fresh listing fetch as sold at detection time. A tick timer refreshes the snapshot in the
 * background, and onDisconnect stamps the disconnect time and writes the file. The account, file,
 * snapshot and reconcileInFlight fields are read and written under lock, and async API results are
 * applied on the client thread through execute.
 */
package net.velnevex.client.track;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.velnevex.client.VelneVex;
import net.velnevex.client.api.ApiModels;
import net.velnevex.client.api.ApiVariants;
import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.core.Money;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.core.SaleSource;
import net.velnevex.client.mc.ItemVariants;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OfflineBackfill {

    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    /**
     * Pretty-printing Gson shared by readFile and writeFile for the per-account snapshot file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Percentage passed to pending.claim, and the price tolerance used when matching pending
     * entries in repairUnknownFromPending.
     */
    private static final int PRICE_TOLERANCE_PERCENT = 25;
    /**
     * Five minutes, 300,000 ms, passed to the ledger checks for transaction sales and used as the
     * smallest heal window for gone listings.
     */
    private static final long DUPLICATE_WINDOW_MILLIS = 5L * 60L * 1000L;
    /**
     * Subtracted from the last disconnect time so a sale made shortly before leaving still passes
     * the transaction time filter; a disconnect at 1,000,000 gives a lower bound of 940,000.
     */
    private static final long DISCONNECT_GRACE_MILLIS = 60_000L;

    /**
     * One remembered listing of the player's own; public fields and a no-arg constructor let Gson
     * fill it from the snapshot file, and seenAt is the fetch time or the pending entry's listing
     * time.
     */
    public static final class OwnListing {
        public ItemVariant variant;
        /**
         * Gson builds this through the no-arg constructor, so a file entry without a count keeps
         * 1.
         */
        public int         count   = 1;
        public long        price;
        public long        seenAt;

        public OwnListing() {
        }

        public OwnListing(ItemVariant variant, int count, long price, long seenAt) {
            this.variant = variant;
            this.count   = count;
            this.price   = price;
            this.seenAt  = seenAt;
        }
    }

    /**
     * On-disk shape of one account's snapshot; readFile uses accountId to refuse a file that names
     * another account, and lastDisconnectAt sets the reconcile lower bound.
     */
    private static final class SnapshotFile {
        public String           accountId      = "";
        public long             lastSnapshotAt;
        public long             lastDisconnectAt;
        public List<OwnListing> listings       = new ArrayList<>();
    }

    /**
     * Monitor that guards accountId, file, snapshot and reconcileInFlight, which the client thread
     * and the async completion paths both touch.
     */
    private final Object lock = new Object();

    private Path        file;
    private String      accountId = "";
    private SnapshotFile snapshot = new SnapshotFile();

    /**
     * Wall-clock time of the last periodic refresh; onJoin resets it, so the first periodic
     * refresh waits a full interval after joining.
     */
    private long lastPeriodicSnapshot;
    /**
     * True while a join reconcile or its initial refresh is running; onTick skips refreshes while
     * it is set, and it is cleared only in the completion paths.
     */
    private boolean reconcileInFlight;

    /**
     * Call once; each end-of-tick callback decides whether a periodic refresh is due.
     */
    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    /**
     * Launches a periodic background refresh when a player is on a tracked server, backfill is
     * enabled, the join for this account has run and no reconcile is running.
     */
    private void onTick(Minecraft client) {
        if (client.player == null || !VelneVex.onTrackedServer()) {
            return;
        }
        if (!VelneVex.config().enableOfflineBackfill) {
            return;
        }
        String current = VelneVex.accountId();
        synchronized (lock) {
            // A mismatch means onJoin has not yet run for the current account, so the loaded
            // snapshot belongs to someone else and must not be refreshed.
            if (!current.equals(accountId) || reconcileInFlight) {
                return;
            }
        }
        // Interval in minutes, floored at one: a setting of 0 gives 60,000 ms, a setting of 5
        // gives 300,000 ms.
        long every = Math.max(1, VelneVex.config().offlineSnapshotMinutes) * 60_000L;
        if (System.currentTimeMillis() - lastPeriodicSnapshot < every) {
            return;
        }
        // Stamped before the request starts, so later ticks do not launch another refresh while
        // this one is pending.
        lastPeriodicSnapshot = System.currentTimeMillis();
        refreshSnapshotInBackground(false);
    }

    /**
     * Must run on each join before onTick does anything, since onTick compares the live account
     * with the one stored here; it loads the snapshot and starts the reconcile.
     */
    public void onJoin(String account) {
        synchronized (lock) {
            accountId      = account == null ? "" : account;
            // A null or blank account maps to default.json under the offline directory; other
            // names go through sanitise.
            file           = VelneVex.configDir.resolve("offline").resolve(sanitise(accountId) + ".json");
            snapshot       = readFile(file, accountId);
            reconcileInFlight = false;
        }
        // Reset even when backfill is disabled, so enabling it later does not trigger an immediate
        // refresh.
        lastPeriodicSnapshot = System.currentTimeMillis();

        if (!VelneVex.config().enableOfflineBackfill) {
            return;
        }

        // Runs against the pending list before the reconcile calls pending.claim on its entries.
        int repaired = repairUnknownFromPending();
        if (repaired > 0) {
            tell(ChatFormatting.GOLD,
                    "Recovered item names for " + repaired + " sale(s) from your listings.");
        }

        reconcileAfterJoin();
    }

    /**
     * Records the disconnect time that bounds the next join's transaction search; if no listings
     * are remembered, pending entries are saved instead so the next join has something to compare.
     */
    public void onDisconnect() {
        synchronized (lock) {
            // Blank means onJoin never ran, so there is no file to write to.
            if (accountId.isBlank()) {
                return;
            }
            snapshot.lastDisconnectAt = System.currentTimeMillis();
            if (snapshot.listings.isEmpty()) {
                List<OwnListing> fallback = pendingAsListings();
                if (!fallback.isEmpty()) {
                    snapshot.listings = fallback;
                }
            }
            writeFile(file, snapshot);
        }
    }

    /**
     * Starts the join reconcile once per join: transactions first, then listings, then
     * commitReconcile on the client thread; without a usable API key it returns without setting
     * the flag.
     */
    private void reconcileAfterJoin() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !VelneVex.api.hasKey() || VelneVex.api.keyRejected()) {
            return;
        }
        String selfName      = mc.getUser() == null ? "" : mc.getUser().getName();
        // Undashed lowercase UUID, the same form isSelf produces from a seller's uuid.
        String selfId        = mc.player.getUUID().toString().replace("-", "").toLowerCase();
        long   since;
        List<OwnListing> before;
        synchronized (lock) {
            // Checking and setting the flag in one locked block stops two reconciles from starting
            // together.
            if (reconcileInFlight) {
                return;
            }
            reconcileInFlight = true;
            // Zero when no disconnect was recorded, which turns off the time filter in
            // fetchOwnTransactions.
            since             = snapshot.lastDisconnectAt > 0
                    ? snapshot.lastDisconnectAt - DISCONNECT_GRACE_MILLIS : 0L;
            // A copy, so later snapshot updates do not change the baseline that gone listings are
            // judged against.
            before            = copyListings(snapshot.listings);
        }
        // With no remembered listings and no disconnect time there is nothing to compare, so only
        // a fresh snapshot is taken; passing true makes that call clear the flag.
        if (before.isEmpty() && since <= 0) {
            refreshSnapshotInBackground(true);
            return;
        }

        // Clamped to between 1 and 10 pages: 0 becomes 1, 25 becomes 10.
        int txPages = Math.clamp(VelneVex.config().offlineTransactionPages, 1, 10);

        // The listing fetch starts only after every transaction page has completed, and both
        // results are paired in one record.
        fetchOwnTransactions(txPages, selfName, selfId, since).thenCompose(txHits ->
                fetchOwnListings(selfName, selfId, before).thenApply(fetch ->
                        new ReconcileResult(txHits, fetch))).whenComplete((result, err) -> {
            Minecraft client = Minecraft.getInstance();
            // Ledger, store and snapshot changes run on the client thread; the finally block
            // clears the flag even after an error or early return.
            client.execute(() -> {
                try {
                    if (err != null) {
                        LOGGER.debug("[VelneVex] offline reconcile failed: {}", err.toString());
                        return;
                    }
                    if (result == null) {
                        return;
                    }
                    commitReconcile(result.txHits(), result.fetch(), before, since);
                } finally {
                    synchronized (lock) {
                        reconcileInFlight = false;
                    }
                }
            });
        });
    }

    private record ReconcileResult(List<TxSale> txHits, ListingFetch fetch) { }

    /**
     * Applies a reconcile in three steps: transaction sales, then listings that vanished, then the
     * new snapshot; it runs on the client thread.
     */
    private void commitReconcile(List<TxSale> txHits, ListingFetch fetch,
                                 List<OwnListing> before, long since) {
        List<OwnListing> current = fetch.listings();

        int confirmed = 0;
        boolean upgraded = false;
        for (TxSale t : txHits) {
            // A sale without a recorded time is dated now.
            long when = t.purchase.unixMillisDateSold > 0 ? t.purchase.unixMillisDateSold : System.currentTimeMillis();
            int count = Math.max(1, t.purchase.item.count);

            // When the ledger reports an upgrade, an existing row was used rather than a new one
            // added, so the pending list is claimed and the sale counted as confirmed.
            if (VelneVex.ledger.upgradeUnknownEnchants(t.variant, count, t.purchase.price,
                    when, DUPLICATE_WINDOW_MILLIS)) {
                VelneVex.pending.claim(t.purchase.price, PRICE_TOLERANCE_PERCENT);
                upgraded = true;
                confirmed++;
                continue;
            }
            // A nearby entry within five minutes means the sale is already in the ledger, so
            // nothing is added or claimed.
            if (VelneVex.ledger.hasNear(t.variant, t.purchase.price, when, DUPLICATE_WINDOW_MILLIS)) {
                continue;
            }
            SaleRecord r = new SaleRecord();
            // The row id is built from time, variant key and price.
            r.id       = SaleRecord.apiId(when,
                t.variant.key(), t.purchase.price);
            r.source   = SaleSource.AUCTION;
            r.variant  = t.variant;
            r.quantity = count;
            r.revenue  = t.purchase.price;
            r.time     = when;
            r.origin   = "sold while offline (backfilled from API)";
            // Appended and claimed only when the ledger accepts the row.
            if (VelneVex.ledger.add(r)) {
                VelneVex.store.append(r);
                VelneVex.pending.claim(r.revenue, PRICE_TOLERANCE_PERCENT);
                confirmed++;
            }
        }

        // One full rewrite from the ledger after the loop persists the upgraded rows, since those
        // were not appended.
        if (upgraded) {
            VelneVex.store.rewrite(VelneVex.ledger.snapshotAll());
        }

        // Without a single listing response an empty list cannot be told from a failure; returning
        // here keeps the old snapshot, so the next join compares again, while transaction results
        // stay committed.
        boolean listingsAuthoritative = fetch.anySuccess();
        if (!listingsAuthoritative) {
            if (!before.isEmpty()) {
                LOGGER.warn("[VelneVex] offline reconcile: listing fetch failed, keeping {} snapshot entries",
                        before.size());
            }
            return;
        }

        // Each match removes its key, so one current listing accounts for at most one remembered
        // listing.
        Set<String> stillUp = new LinkedHashSet<>();
        for (OwnListing c : current) {
            stillUp.add(listingKey(c.variant, c.count, c.price));
        }

        List<OwnListing> gone = new ArrayList<>();
        for (OwnListing old : before) {
            // Only remembered listings whose key was not found are treated as sold.
            if (old == null || old.variant == null) {
                continue;
            }
            if (!stillUp.remove(listingKey(old.variant, old.count, old.price))) {
                gone.add(old);
            }
        }

        int    offlineCounted = 0;
        long   offlineRevenue = 0L;
        int    recovered      = 0;
        long   now = System.currentTimeMillis();
        // Offline for two hours gives a two-hour window; less than five minutes, or no disconnect
        // time, gives five minutes.
        long   healWindow = since > 0 ? Math.max(DUPLICATE_WINDOW_MILLIS, now - since) : DUPLICATE_WINDOW_MILLIS;
        // Gone listings are dated now: an upgrade is counted as recovered, a nearby ledger entry
        // is skipped, and otherwise a new row is added.
        for (OwnListing g : gone) {
            if (VelneVex.ledger.upgradeUnknownEnchants(g.variant, Math.max(1, g.count),
                    g.price, now, healWindow)) {
                VelneVex.pending.claim(g.price, PRICE_TOLERANCE_PERCENT);
                recovered++;
                continue;
            }
            if (VelneVex.ledger.hasNear(g.variant, g.price, System.currentTimeMillis(), healWindow)) {
                continue;
            }
            SaleRecord r = SaleRecord.create(SaleSource.AUCTION, g.variant, Math.max(1, g.count),
                    g.price, System.currentTimeMillis(),
                    "sold while offline (listing gone on rejoin; time is when detected)");
            if (VelneVex.ledger.add(r)) {
                VelneVex.store.append(r);
                VelneVex.pending.claim(r.revenue, PRICE_TOLERANCE_PERCENT);
                offlineCounted++;
                offlineRevenue += r.revenue;
            }
        }

        if (recovered > 0) {
            VelneVex.store.rewrite(VelneVex.ledger.snapshotAll());
        }

        // The fetched listings become the baseline for the next comparison only on this path,
        // where at least one listing request answered.
        synchronized (lock) {
            snapshot.listings        = current;
            snapshot.lastSnapshotAt  = System.currentTimeMillis();
            writeFile(file, snapshot);
        }

        // For example, two confirmed and one gone listing read as three sales, with both parts
        // listed; with no sales and a non-empty baseline, only a log line is written.
        int total = confirmed + offlineCounted + recovered;
        if (total > 0) {
            tell(ChatFormatting.GOLD, "While you were away, " + total + " sale(s) were counted"
                    + (confirmed > 0 ? " (" + confirmed + " confirmed from transactions)" : "")
                    + (offlineCounted > 0 ? " (" + offlineCounted + " listings gone: "
                    + Money.exact(offlineRevenue) + ")" : "")
                    + (recovered > 0 ? " (" + recovered + " item names recovered)" : "")
                    + ".");
        } else if (!before.isEmpty()) {
            LOGGER.info("[VelneVex] offline reconcile: nothing sold while away ({} before, {} now)",
                    before.size(), current.size());
        }
    }

    /**
     * Replaces the snapshot with freshly fetched listings; with true it also clears
     * reconcileInFlight on every exit path, including the early return for a missing key.
     */
    private void refreshSnapshotInBackground(boolean releaseReconcileFlag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !VelneVex.api.hasKey() || VelneVex.api.keyRejected()) {
            if (releaseReconcileFlag) {
                synchronized (lock) {
                    reconcileInFlight = false;
                }
            }
            return;
        }
        String selfName = mc.getUser() == null ? "" : mc.getUser().getName();
        String selfId   = mc.player.getUUID().toString().replace("-", "").toLowerCase();

        List<OwnListing> known;
        synchronized (lock) {
            known = copyListings(snapshot.listings);
        }
        // With nothing remembered, pending entries supply the search terms.
        if (known.isEmpty()) {
            known = pendingAsListings();
        }

        fetchOwnListings(selfName, selfId, known).whenComplete((fetch, err) -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> {
                try {
                    // A failure or a fetch without any response leaves the saved snapshot
                    // unchanged.
                    if (err != null || fetch == null || !fetch.anySuccess()) {
                        return;
                    }
                    synchronized (lock) {
                        snapshot.listings        = fetch.listings();
                        snapshot.lastSnapshotAt  = System.currentTimeMillis();
                        writeFile(file, snapshot);
                    }
                } finally {
                    if (releaseReconcileFlag) {
                        synchronized (lock) {
                            reconcileInFlight = false;
                        }
                    }
                }
            });
        });
    }

    /**
     * Pairs a sale from the API with its parsed variant.
     */
    private record TxSale(ApiModels.Purchase purchase, ItemVariant variant) { }

    /**
     * Fetches pages 1 to pages one after another, threading one list through, and keeps the
     * player's sales no older than sinceMillis; a null page adds nothing, while a failed request
     * fails the whole chain.
     */
    private CompletableFuture<List<TxSale>> fetchOwnTransactions(int pages, String selfName,
                                                                 String selfIdUndashed, long sinceMillis) {
        CompletableFuture<List<TxSale>> acc = CompletableFuture.completedFuture(new ArrayList<>());
        for (int page = 1; page <= pages; page++) {
            final int p = page;
            acc = acc.thenCompose(collected ->
                    VelneVex.api.transactions(p).thenApply(res -> {
                        if (res == null || res.result == null) {
                            return collected;
                        }
                        for (ApiModels.Purchase purchase : res.result) {
                            if (purchase == null || purchase.seller == null || purchase.item == null) {
                                continue;
                            }
                            if (!isSelf(purchase.seller, selfName, selfIdUndashed)) {
                                continue;
                            }
                            // Sales with no time are kept whatever the lower bound.
                            if (sinceMillis > 0 && purchase.unixMillisDateSold > 0
                                    && purchase.unixMillisDateSold < sinceMillis) {
                                continue;
                            }
                            // Items ApiVariants cannot map are dropped.
                            ItemVariant variant = ApiVariants.from(purchase.item);
                            if (variant == null) {
                                continue;
                            }
                            collected.add(new TxSale(purchase, variant));
                        }
                        return collected;
                    }));
        }
        return acc;
    }

    /**
     * anySuccess is true when at least one listing request returned a response.
     */
    private record ListingFetch(List<OwnListing> listings, boolean anySuccess) { }

    /**
     * Builds search terms from remembered listings and pending entries, capped, then runs term
     * searches and unfiltered page scans in sequence and collects the player's own listings.
     */
    private CompletableFuture<ListingFetch> fetchOwnListings(String selfName, String selfIdUndashed,
                                                             List<OwnListing> known) {
        Set<String> terms = new LinkedHashSet<>();
        for (OwnListing l : known) {
            if (l == null || l.variant == null) {
                continue;
            }
            try {
                String t = ItemVariants.searchTerm(l.variant);
                if (t != null && !t.isBlank()) {
                    terms.add(t);
                }
            } catch (RuntimeException e) {
                // A variant whose search term throws is searched by its fallback name, the same
                // rule termOf applies.
                terms.add(l.variant.fallbackName());
            }
        }
        for (PendingListings.Entry e : VelneVex.pending.snapshot()) {
            if (e == null || e.variant == null) {
                continue;
            }
            try {
                String t = ItemVariants.searchTerm(e.variant);
                if (t != null && !t.isBlank()) {
                    terms.add(t);
                }
            } catch (RuntimeException ex) {
                terms.add(e.variant.fallbackName());
            }
        }

        // Terms keep insertion order, remembered listings first; with twelve terms and a cap of
        // five, only the first five are searched.
        int maxSearches = Math.max(1, VelneVex.config().offlineMaxSearchesPerReconcile);
        List<String> searches = new ArrayList<>(terms);
        if (searches.size() > maxSearches) {
            searches = searches.subList(0, maxSearches);
        }
        // A value of 0 turns off the unfiltered page scan.
        int scanPages = Math.max(0, VelneVex.config().offlineScanPages);

        // Each request is chained after the previous one, so requests run one at a time.
        CompletableFuture<List<OwnListing>> acc = CompletableFuture.completedFuture(new ArrayList<>());
        // Set once any request returns a response, so an empty result can be trusted.
        boolean[] ok = new boolean[1];
        // Terms whose search was answered. A known listing under any other term, past the search
        // cap or with a failed search, is unknown rather than gone.
        Set<String> answered = new LinkedHashSet<>();
        for (String term : searches) {
            acc = acc.thenCompose(collected ->
                    VelneVex.api.auctionList(1, term, null).thenApply(res -> {
                        if (res != null) {
                            ok[0] = true;
                            answered.add(term);
                        }
                        collectOwn(res == null ? null : res.result, selfName, selfIdUndashed, collected);
                        return collected;
                    }));
        }
        for (int page = 1; page <= scanPages; page++) {
            final int p = page;
            acc = acc.thenCompose(collected ->
                    VelneVex.api.auctionList(p, null, null).thenApply(res -> {
                        if (res != null) {
                            ok[0] = true;
                        }
                        collectOwn(res == null ? null : res.result, selfName, selfIdUndashed, collected);
                        return collected;
                    }));
        }
        return acc.thenApply(list -> {
            // Unknown listings are kept as still up, so they are not counted as sold.
            for (OwnListing l : known) {
                // A remembered listing whose term was answered but that was not returned is left
                // out, which lets commitReconcile count it as gone.
                if (l != null && l.variant != null && !answered.contains(termOf(l.variant))) {
                    list.add(l);
                }
            }
            return new ListingFetch(dedupe(list), ok[0]);
        });
    }

    /** The term a known listing is searched under, as chosen above. */
    private static String termOf(ItemVariant variant) {
        try {
            return ItemVariants.searchTerm(variant);
        } catch (RuntimeException e) {
            return variant.fallbackName();
        }
    }

    /**
     * Adds the player's listings that have a positive price and a mappable item, with count
     * floored at 1 and seenAt set to now.
     */
    private static void collectOwn(List<ApiModels.Listing> listings, String selfName,
                                   String selfIdUndashed, List<OwnListing> out) {
        if (listings == null) {
            return;
        }
        for (ApiModels.Listing listing : listings) {
            if (listing == null || listing.seller == null || listing.item == null) {
                continue;
            }
            if (listing.price <= 0) {
                continue;
            }
            if (!isSelf(listing.seller, selfName, selfIdUndashed)) {
                continue;
            }
            ItemVariant variant = ApiVariants.from(listing.item);
            if (variant == null) {
                continue;
            }
            out.add(new OwnListing(variant, Math.max(1, listing.item.count), listing.price,
                    System.currentTimeMillis()));
        }
    }

    /**
     * Matches on undashed, lowercased UUID first, then on a case-insensitive name, but only when
     * the player's own name is not blank.
     */
    private static boolean isSelf(ApiModels.Seller seller, String selfName, String selfIdUndashed) {
        if (seller.uuid != null
                && seller.uuid.replace("-", "").toLowerCase().equals(selfIdUndashed)) {
            return true;
        }
        return seller.name != null && !selfName.isBlank() && seller.name.equalsIgnoreCase(selfName);
    }

    /**
     * Keeps the first listing for each key, in order.
     */
    private List<OwnListing> dedupe(List<OwnListing> all) {
        Map<String, OwnListing> merged = new LinkedHashMap<>();
        for (OwnListing l : all) {
            if (l == null || l.variant == null) {
                continue;
            }
            merged.putIfAbsent(listingKey(l.variant, l.count, l.price), l);
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Identity of a listing for matching and dedupe: variant key, count and price; a stack of 3 at
     * 1200 ends in 3|1200.
     */
    private static String listingKey(ItemVariant variant, int count, long price) {
        return variant.key() + "|" + count + "|" + price;
    }

    /**
     * Finds the remembered listing closest to a sale price, returning a new OwnListing so the
     * caller cannot change snapshot fields; the variant object is shared.
     */
    public OwnListing findRemembered(long revenue, int tolerancePercent, String itemIdGuess) {
        synchronized (lock) {
            OwnListing best = null;
            boolean bestItem  = false;
            boolean bestExact = false;
            long    bestDelta = Long.MAX_VALUE;
            for (OwnListing l : snapshot.listings) {
                if (l == null || l.variant == null || l.price <= 0) {
                    continue;
                }
                boolean itemMatch = itemIdGuess != null && itemIdGuess.equalsIgnoreCase(l.variant.itemId);
                long    delta     = Math.abs(l.price - revenue);
                // Integer division comes first: a price of 150 at 25% allows 25, and a price of 99
                // gives 0, raised to 1.
                long    allowed   = Math.max(1, l.price / 100L * tolerancePercent);
                if (delta > allowed) {
                    continue;
                }
                boolean exact = delta == 0;

                // Prefer a matching item, then an exact price, then the smallest difference.
                if (best == null) {
                    best      = l;
                    bestItem  = itemMatch;
                    bestExact = exact;
                    bestDelta = delta;
                    continue;
                }
                // A candidate with a matching item id always beats one without; among equals,
                // exact price wins, then the smaller difference.
                if (bestItem != itemMatch) {
                    if (itemMatch) {
                        best = l; bestItem = itemMatch; bestExact = exact; bestDelta = delta;
                    }
                    continue;
                }
                if (bestExact != exact) {
                    if (exact) {
                        best = l; bestItem = itemMatch; bestExact = exact; bestDelta = delta;
                    }
                    continue;
                }
                if (delta < bestDelta) {
                    best = l; bestItem = itemMatch; bestExact = exact; bestDelta = delta;
                }
            }
            if (best == null) {
                return null;
            }
            return new OwnListing(best.variant, best.count, best.price, best.seenAt);
        }
    }

    /**
     * Converts pending entries to listings; if reading them throws, the error is logged and
     * whatever was converted so far is returned.
     */
    private static List<OwnListing> pendingAsListings() {
        List<OwnListing> out = new ArrayList<>();
        try {
            for (PendingListings.Entry e : VelneVex.pending.snapshot()) {
                if (e == null || e.variant == null) {
                    continue;
                }
                out.add(new OwnListing(e.variant, Math.max(1, e.count), e.listedPrice, e.listedAt));
            }
        } catch (RuntimeException ex) {
            LOGGER.debug("[VelneVex] could not read pending listings: {}", ex.toString());
        }
        return out;
    }

    /**
     * Copies non-null entries with a variant into new objects; the variant objects are shared with
     * the source.
     */
    private static List<OwnListing> copyListings(List<OwnListing> source) {
        List<OwnListing> out = new ArrayList<>();
        if (source == null) {
            return out;
        }
        for (OwnListing l : source) {
            if (l == null || l.variant == null) {
                continue;
            }
            out.add(new OwnListing(l.variant, l.count, l.price, l.seenAt));
        }
        return out;
    }

    /**
     * Fills in unknown-item auction rows from pending listings: a candidate must be listed no
     * later than the sale, share the item id unless the row is fully unknown, and fall within
     * price tolerance. It returns the number of rows repaired.
     */
    private int repairUnknownFromPending() {
        List<PendingListings.Entry> pool = new ArrayList<>(VelneVex.pending.snapshot());
        if (pool.isEmpty()) {
            return 0;
        }
        int fixed = 0;
        for (SaleRecord r : VelneVex.ledger.snapshotAll()) {
            if (r.source != SaleSource.AUCTION || r.variant == null || !r.variant.enchantsUnknown
                    || r.revenue <= 0) {
                continue;
            }
            // The unknown_item placeholder means any pending item may match.
            boolean fullyUnknown = "velnevex:unknown_item".equals(r.variant.itemId);
            PendingListings.Entry best = null;
            long  bestDelta = Long.MAX_VALUE;
            boolean bestExact = false;
            for (PendingListings.Entry e : pool) {
                if (e == null || e.variant == null || e.listedPrice <= 0) {
                    continue;
                }

                // A sale before the listing time cannot come from that listing.
                if (r.time < e.listedAt) {
                    continue;
                }

                if (!fullyUnknown && !r.variant.itemId.equalsIgnoreCase(e.variant.itemId)) {
                    continue;
                }
                long   delta   = Math.abs(e.listedPrice - r.revenue);
                // Uses the 25% tolerance with the same integer division as findRemembered.
                long   allowed = Math.max(1, e.listedPrice / 100L * PRICE_TOLERANCE_PERCENT);
                if (delta > allowed) {
                    continue;
                }
                boolean exact = delta == 0;
                // Exact price beats any inexact one, then the smaller difference wins: for revenue
                // 1000, entries at 1000 and 990 give the 1000 entry.
                if (best == null || (!bestExact && exact)
                        || (bestExact == exact && delta < bestDelta)) {
                    best      = e;
                    bestDelta = delta;
                    bestExact = exact;
                }
            }
            if (best == null) {
                continue;
            }
            // Removed from the pool before the repair, so the entry is not offered to another row
            // even if the repair fails.
            pool.remove(best);
            // A row counts as fixed only when the ledger repair and the pending removal both
            // report success.
            if (VelneVex.ledger.repairUnknownRow(r.id, best.variant, best.count,
                    "item recovered from listing") && VelneVex.pending.remove(best)) {
                fixed++;
            }
        }
        if (fixed > 0) {
            VelneVex.store.rewrite(VelneVex.ledger.snapshotAll());
        }
        return fixed;
    }

    /**
     * Returns a fresh snapshot when the file is missing, parses to null, names a different account
     * or cannot be read; a blank account id in the file is accepted and relabelled.
     */
    private static SnapshotFile readFile(Path file, String account) {
        SnapshotFile fresh = new SnapshotFile();
        fresh.accountId = account;
        if (file == null || !Files.exists(file)) {
            return fresh;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            SnapshotFile loaded = GSON.fromJson(json, SnapshotFile.class);
            if (loaded == null) {
                return fresh;
            }
            if (loaded.accountId != null && !loaded.accountId.isBlank()
                    && !loaded.accountId.equals(account)) {
                return fresh;
            }
            loaded.accountId = account;
            if (loaded.listings == null) {
                loaded.listings = new ArrayList<>();
            }
            for (OwnListing l : loaded.listings) {
                if (l != null && l.variant != null) {
                    l.variant.seal();
                }
            }
            return loaded;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[VelneVex] could not read offline snapshot: {}", e.toString());
            return fresh;
        }
    }

    /**
     * Creates parent directories as needed; a failed write is only logged and the in-memory
     * snapshot stays as it is.
     */
    private static void writeFile(Path file, SnapshotFile snapshot) {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(snapshot), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[VelneVex] could not write offline snapshot", e);
        }
    }

    /**
     * Any character outside letters, digits, dot, underscore and dash becomes an underscore, so "a
     * b/c" becomes "a_b_c".
     */
    private static String sanitise(String name) {
        if (name == null || name.isBlank()) {
            return "default";
        }
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Shows a chat message with a gold prefix; without a player the message is dropped.
     */
    private static void tell(ChatFormatting colour, String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        mc.player.sendSystemMessage(Component.literal("[Ledger] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(message).withStyle(colour)));
    }
}
