package net.velnevex.client.track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velnevex.client.VelneVex;
import net.velnevex.client.api.ApiModels;
import net.velnevex.client.api.ApiVariants;
import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.core.Money;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.core.SaleSource;
import net.velnevex.client.mc.ItemVariants;
import net.velnevex.client.store.Config;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns game messages and client actions into {@link SaleRecord}s.
 *
 * <p>Decision order for an auction sale, from most to least accurate:
 * <ol>
 *   <li>a pending listing matched by amount (and item-name hint),</li>
 *   <li>the item shown on the sale message's hover text,</li>
 *   <li>offline backfill against remembered listings,</li>
 *   <li>a name-only fallback that is honest about being incomplete.</li>
 * </ol>
 * Sales missed in chat can be backfilled from the API transaction feed.
 */
public final class SaleTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");

    /** Auction listing command observed in outgoing commands. */
    private static final Pattern LIST_COMMAND =
            Pattern.compile("^/?(?:ah|auction)\\s+sell\\s+(?<price>[\\d,.]+\\s*[kmbtKMBT]?)\\s*$",
                    Pattern.CASE_INSENSITIVE);

    /** How long after closing {@code /sell} a total message is still attributable. */
    private static final long SELL_WINDOW_MILLIS = 12_000;

    private static final int PRICE_TOLERANCE_PERCENT = 25;

    private static final long DUPLICATE_WINDOW_MILLIS = 4_000;

    /** The batch left behind when the seller's own {@code /sell} screen closed. */
    private SellBatch pendingSell;

    private long lastTransactionPoll;
    private int marketPumpCounter;

    private record SellBatch(Map<String, ItemVariant> variants, Map<String, Integer> counts,
                             int totalItems, long closedAt) {
    }

    public void register() {
        // Client-side receipt: fires for inbound game/chat messages only.
        ClientReceiveMessageEvents.GAME.register(this::onGameMessage);
        // Player chat goes through the same path as game messages, never as overlay.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, timestamp) -> onAnyMessage(message));

        // Client-side send: our own outgoing command.
        ClientSendMessageEvents.COMMAND.register(this::onCommandSent);

        // Screen lifecycle: /sell snapshots.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> onScreenOpened(screen));

        // Client tick: pumps the market cache and the API poller.
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    // ---------------------------------------------------------------------
    // Message handling
    // ---------------------------------------------------------------------

    private void onGameMessage(Component message, boolean overlay) {
        onAnyMessage(message, overlay);
    }

    private void onAnyMessage(Component message) {
        onAnyMessage(message, false);
    }

    private void onAnyMessage(Component message, boolean overlay) {
        if (message == null) {
            return;
        }
        String text = message.getString();
        if (text == null || text.isBlank()) {
            return;
        }
        // Ledger's own output - never parse it, or announceSales feeds itself.
        if (text.startsWith("[Ledger]")) {
            return;
        }
        Config cfg = VelneVex.config();
        // Every non-blank message is logged, including action bar text, before the overlay and
        // server filters apply.
        VelneVex.chatLog.add(text, overlay);
        if (cfg.debugChat) {
            // Logged as well as echoed in chat.
            LOGGER.info("[VelneVex][chat]{} {}", overlay ? "[overlay]" : "", text);
            tell(ChatFormatting.DARK_GRAY, (overlay ? "[bar] " : "[chat] ") + text);
        }

        // Action bar text is only parsed for sales when enabled in the config.
        if (overlay && !cfg.matchOverlayMessages) {
            return;
        }

        // API key: capture it from chat when none is configured yet.
        if (cfg.autoCaptureApiKey && (cfg.apiKey == null || cfg.apiKey.isBlank())) {
            String key = VelneVex.patterns.matchApiKey(text);
            if (key != null) {
                cfg.apiKey = key;
                VelneVex.saveConfig();
                VelneVex.api.clearKeyRejected();
                tell(ChatFormatting.GREEN, "API key captured. Auction House pricing is now available.");
            }
        }

        if (!VelneVex.onTrackedServer()) {
            return;
        }

        // 1) /sell batch total - attribute the whole batch if a sell screen
        //    was recently closed.
        if (pendingSell != null && System.currentTimeMillis() - pendingSell.closedAt() < SELL_WINDOW_MILLIS) {
            ChatPatterns.SellTotal sell = VelneVex.patterns.matchSellTotal(text);
            if (sell != null) {
                if (cfg.trackSellCommand) {
                    recordSellBatch(pendingSell, sell.amount());
                }
                // The batch is consumed even when /sell tracking is off, so a later total is never
                // attributed to it.
                pendingSell = null;
                return;
            }
        }

        // 2) AH sale / offer accepted.
        ChatPatterns.AuctionSold sold = VelneVex.patterns.matchAuctionSold(text);
        if (sold != null) {
            if (cfg.trackAuction) {
                recordAuctionSale(sold, message);
            }
            // This returns even with auction tracking off, so a sale line is never re-read as a
            // bare amount below.
            return;
        }

        // 3) Bare amount ("$1.4m"): explain it against whichever source is pending.
        long bare = VelneVex.patterns.matchMoneyGain(text);
        if (bare != Long.MIN_VALUE && bare > 0 && explainBareAmount(bare, cfg)) {
            return;
        }

        // 4) A /sell total we cannot explain: still worth recording as money,
        //    but flagged unattributed so analytics stay honest. Opt-in only.
        ChatPatterns.SellTotal orphan = VelneVex.patterns.matchSellTotal(text);
        // A total that reports no item count is recorded as quantity 1.
        if (orphan != null && cfg.trackSellCommand && cfg.recordUnattributedSells) {
            recordUnattributedSell(orphan.amount(), Math.max(1, orphan.count()));
        }
    }

    /**
     * A bare amount arrived with no context line. Attribute it to a recently
     * closed {@code /sell} batch or to a matching pending auction listing.
     * Returns whether the amount was explained.
     */
    private boolean explainBareAmount(long amount, Config cfg) {
        // A pending /sell batch takes precedence over auction listings for a bare amount.
        if (pendingSell != null && System.currentTimeMillis() - pendingSell.closedAt() < SELL_WINDOW_MILLIS) {
            if (cfg.trackSellCommand) {
                recordSellBatch(pendingSell, amount);
            }
            pendingSell = null;
            return true;
        }
        if (cfg.trackAuction && VelneVex.pending.matches(amount, PRICE_TOLERANCE_PERCENT)) {
            // There is no item text and no message, so hover reading is skipped. The listing is
            // then claimed by amount alone, with the unknown-item id as hint.
            recordAuctionSale(new ChatPatterns.AuctionSold(amount, null, null), null);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Client-side send: the /ah sell command
    // ---------------------------------------------------------------------

    private void onCommandSent(String command) {
        if (!VelneVex.onTrackedServer() || !VelneVex.config().trackAuction) {
            return;
        }
        // The slash is optional, since the command may arrive with or without it. Accepted prices
        // look like "1,000", "1.5m" or "2 k".
        Matcher m = LIST_COMMAND.matcher(command.trim());
        if (!m.matches()) {
            return;
        }
        // Long.MIN_VALUE means the price text did not parse.
        long price = Money.parseStrict(m.group("price"));
        if (price == Long.MIN_VALUE || price <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The listing takes the whole main-hand stack at the moment the command is sent, with its
        // full count.
        ItemStack held = mc.player.getMainHandItem();
        ItemVariant variant = ItemVariants.from(held);
        if (variant == null) {
            return;
        }
        VelneVex.pending.add(variant, held.getCount(), price);
    }

    // ---------------------------------------------------------------------
    // /sell screen: snapshot the listed items when the screen closes
    // ---------------------------------------------------------------------

    private void onScreenOpened(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        if (!VelneVex.onTrackedServer() || !VelneVex.config().trackSellCommand) {
            return;
        }
        String title = screen.getTitle() == null ? "" : screen.getTitle().getString();
        if (!VelneVex.patterns.isSellScreenTitle(title)) {
            return;
        }
        // The snapshot is taken when the screen is removed, so it reflects what was left in the
        // container at close.
        ScreenEvents.remove(screen).register(closed -> snapshotSellContainer(container));
    }

    private void snapshotSellContainer(AbstractContainerScreen<?> screen) {
        Map<String, ItemVariant> variants = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        int ignored = 0;
        for (Slot slot : screen.getMenu().slots) {
            // Slots backed by the player's Inventory are the player's own half and are skipped.
            if (slot.container instanceof Inventory) {
                continue; // player inventory half, not the chest
            }
            ItemStack stack = slot.getItem();
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            ItemVariant v = ItemVariants.from(stack);
            if (v == null) {
                continue;
            }
            if (isMenuFurniture(stack, v)) {
                ignored++;
                continue;
            }
            // Slots with the same variant key are merged. The first variant seen is kept and their
            // counts are summed.
            variants.putIfAbsent(v.key(), v);
            counts.merge(v.key(), stack.getCount(), Integer::sum);
            total += stack.getCount();
        }
        if (VelneVex.config().debugChat && ignored > 0) {
            tell(ChatFormatting.DARK_GRAY, "Ignored " + ignored + " menu slot(s) in the sell screen (buttons/filler).");
        }
        // An empty close clears any earlier batch, so a later total is not attributed to stale
        // contents.
        if (total == 0) {
            pendingSell = null;
            return;
        }
        // closedAt starts the 12-second attribution window.
        pendingSell = new SellBatch(variants, counts, total, System.currentTimeMillis());
    }

    /**
     * Buttons and filler in the {@code /sell} menu are not sale inputs: any
     * item with a custom name, or a single item whose id is on the ignore list.
     */
    private boolean isMenuFurniture(ItemStack stack, ItemVariant variant) {
        if (ItemVariants.hasCustomName(stack)) {
            return true;
        }
        // Stacks of more than one item are treated as real input even when their id is on the
        // ignore list.
        return stack.getCount() <= 1 && VelneVex.patterns.isIgnoredSellItem(variant.itemId);
    }

    // ---------------------------------------------------------------------
    // Recording
    // ---------------------------------------------------------------------

    private long lastAuctionAmount = Long.MIN_VALUE;
    private long lastAuctionTime;

    private void recordAuctionSale(ChatPatterns.AuctionSold sold, Component message) {
        long revenue = sold.amount();

        // Drop an identical amount repeated within a short window so one auction
        // sale is never counted twice.
        if (revenue == lastAuctionAmount && System.currentTimeMillis() - lastAuctionTime < DUPLICATE_WINDOW_MILLIS) {
            return;
        }
        lastAuctionAmount = revenue;
        lastAuctionTime = System.currentTimeMillis();

        // variantFromText never returns null. With no item text, the guessed id is the
        // unknown-item id, which is also what gets passed as the hint to claim and findRemembered.
        ItemVariant guess = variantFromText(sold.itemText());
        String itemIdGuess = guess == null ? null : guess.itemId;

        // 1) Match one of our own pending listings. Authoritative local data:
        //    the variant captured at listing time, with its real enchantments.
        PendingListings.Entry claimed = VelneVex.pending.claim(revenue, PRICE_TOLERANCE_PERCENT, itemIdGuess);
        ItemVariant variant;
        int quantity;
        String origin;
        if (claimed != null) {
            variant = claimed.variant;
            quantity = claimed.count;
            origin = "matched to your listing";
        } else {
            ItemVariant hover = variantFromHover(message, itemIdGuess);
            if (hover != null) {
                variant = hover;
                quantity = 1;
                origin = "chat item hover (enchantments read from the sale message)";
            } else {
                // 2) Try remembered offline listings before accepting an
                // honestly-incomplete name-only record.
                OfflineBackfill.OwnListing remembered = VelneVex.offline == null || !VelneVex.config().enableOfflineBackfill
                        ? null
                        : VelneVex.offline.findRemembered(revenue, PRICE_TOLERANCE_PERCENT, itemIdGuess);
                if (remembered != null && remembered.variant != null) {
                    variant = remembered.variant;
                    // Remembered listings with a zero count still record one item.
                    quantity = Math.max(1, remembered.count);
                    origin = "matched to remembered listing";
                } else {
                    variant = guess;
                    quantity = 1;
                    origin = "chat text only (no matching listing)";
                }
            }
        }
        // Reached only when the claimed or remembered path supplied no variant. The text guess
        // itself is never null.
        if (variant == null) {
            return;
        }

        SaleRecord record = SaleRecord.create(SaleSource.AUCTION, variant, quantity, revenue,
                System.currentTimeMillis(), origin, sold.buyer());
        commit(record);
    }

    /**
     * Log one {@code /sell} batch. The plugin prints a single total, so the
     * revenue is split across the distinct items by their base price
     * (each item's learned single-item price, times its quantity);
     * any item with no base yet shares the remainder by quantity. Each item is
     * committed as its own record so per-item analytics stay correct.
     */
    private void recordSellBatch(SellBatch batch, long total) {
        // If exactly one distinct item went in, this total yields its base price.
        if (batch.variants().size() == 1) {
            Map.Entry<String, Integer> only = batch.counts().entrySet().iterator().next();
            int count = Math.max(1, only.getValue());
            ItemVariant v = batch.variants().get(only.getKey());
            // Integer division truncates. For example, 1,000 for 64 items teaches a base of 15.
            // Learning happens before the split below, so a single-item batch is priced by the
            // base it just taught.
            VelneVex.basePrices.learn(v.itemId, total / count);
        }

        // Worked split, with the total 1,000 for 10 of A (base 50) and 4 of B (no base yet): A
        // gets 500, and B gets the remaining 500 spread over its 4 units. Each item ends up as its
        // own record.
        long attributed = 0;
        Map<String, Long> shares = new LinkedHashMap<>();
        int unknownUnits = 0;
        for (Map.Entry<String, Integer> e : batch.counts().entrySet()) {
            ItemVariant v = batch.variants().get(e.getKey());
            long base = VelneVex.basePrices.get(v.itemId);
            if (base > 0) {
                long share = base * e.getValue();
                shares.put(e.getKey(), share);
                attributed += share;
            } else {
                unknownUnits += e.getValue();
            }
        }
        // When the learned bases add up to more than the real total, the remainder is clamped to
        // zero. The known shares are kept as computed, and items without a base get zero.
        long remainder = Math.max(0, total - attributed);
        if (unknownUnits > 0) {
            for (Map.Entry<String, Integer> e : batch.counts().entrySet()) {
                if (!shares.containsKey(e.getKey())) {
                    // Integer division can leave a few units of money unassigned. A remainder of
                    // 100 over counts 2 and 1 gives 66 and 33, which sums to 99.
                    shares.put(e.getKey(), remainder * e.getValue() / unknownUnits);
                }
            }
        } else if (remainder != 0 && !shares.isEmpty()) {
            // All bases known: top up the largest share so the split totals the real amount.
            String biggest = shares.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse(null);
            if (biggest != null) {
                shares.merge(biggest, remainder, Long::sum);
            }
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : shares.entrySet()) {
            ItemVariant v = batch.variants().get(e.getKey());
            // Every share key comes from counts, so the default of 1 is never used.
            int count = batch.counts().getOrDefault(e.getKey(), 1);
            SaleRecord record = SaleRecord.create(SaleSource.SELL_COMMAND, v, count, e.getValue(), now,
                    batch.variants().size() == 1 ? "/sell batch" : "/sell batch (split)");
            commit(record);
        }
    }

    private void recordUnattributedSell(long total, int count) {
        // A synthetic variant keeps totals-only sells apart from real items in analytics.
        ItemVariant v = ItemVariant.of("velnevex:unattributed_sell");
        v.customName = "Unattributed /sell";
        v.seal();
        SaleRecord record = SaleRecord.create(SaleSource.SELL_COMMAND, v, count, total,
                System.currentTimeMillis(), "no container snapshot; totals only");
        commit(record);
    }

    private void commit(SaleRecord record) {
        // A record already in the ledger is neither stored nor announced again.
        if (!VelneVex.ledger.add(record)) {
            return; // duplicate
        }
        VelneVex.store.append(record);
        if (VelneVex.config().announceSales) {
            String who = record.buyer != null ? " to " + record.buyer : "";
            tell(ChatFormatting.GRAY, "Recorded " + record.quantity + "x "
                    + ItemVariants.displayName(record.variant) + who
                    + " for " + Money.exact(record.revenue));
        }
    }

    /**
     * Best-effort variant from a sale message that names the item as plain
     * text. The name is turned into a {@code minecraft:*} id; if that id is not
     * valid, an unknown-item variant carrying the cleaned text as its custom
     * name is used instead. Enchantments are always marked unknown.
     */
    private ItemVariant variantFromText(String text) {
        if (text == null || text.isBlank()) {
            ItemVariant v = ItemVariant.of("velnevex:unknown_item");
            v.customName = "Unknown item";
            v.enchantsUnknown = true;
            v.seal();
            return v;
        }
        // Only the '[', ']' and '§' characters themselves are removed, because the lazy .*?
        // matches nothing.
        String cleaned = text.replaceAll("[\\[\\]§].*?", "").trim();
        // For example, "Diamond Sword" becomes "minecraft:diamond_sword". Runs of other characters
        // become one underscore, and edge underscores are trimmed.
        String id = "minecraft:" + cleaned.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        ItemVariant v = ItemVariant.of(id);
        // If the id cannot be parsed, the cleaned text is kept as the display name under an
        // unknown-item id.
        if (Identifier.tryParse(id) == null) {
            v = ItemVariant.of("velnevex:unknown_item");
            v.customName = cleaned;
        }
        v.enchantsUnknown = true; // a name is not an enchant contract
        v.seal();
        return v;
    }

    /**
     * Reads the items shown on the chat message's hover text. Prefers one whose
     * id matches the guessed item id, otherwise returns the first readable one.
     */
    private ItemVariant variantFromHover(Component message, String itemIdGuess) {
        if (message == null) {
            return null;
        }
        List<ItemStack> stacks = new ArrayList<>();
        collectHoverStacks(message, stacks);
        ItemVariant fallback = null;
        for (ItemStack stack : stacks) {
            ItemVariant v;
            try {
                v = ItemVariants.from(stack);
            } catch (RuntimeException e) { // skip hover stacks that cannot be read
                continue;
            }
            if (v == null) {
                continue;
            }
            // The first readable stack is the fallback. A stack whose id matches the guess,
            // ignoring case, wins immediately.
            if (fallback == null) {
                fallback = v;
            }
            if (itemIdGuess != null && itemIdGuess.equalsIgnoreCase(v.itemId)) {
                return v;
            }
        }
        return fallback;
    }

    /**
     * This is a depth-first walk over the component, its siblings and any Component arguments of
     * translatable text. "First" in variantFromHover follows this order.
     */
    private static void collectHoverStacks(Component c, List<ItemStack> out) {
        if (c == null) {
            return;
        }
        try {
            Style style = c.getStyle();
            if (style != null && style.getHoverEvent() instanceof HoverEvent.ShowItem show) {
                ItemStack stack = show.item().create();
                if (stack != null && !stack.isEmpty()) {
                    out.add(stack);
                }
            }
        } catch (RuntimeException ignored) { // skip malformed hover components rather than losing the sale
        }
        // Siblings are still walked when this node's hover could not be read.
        for (Component sibling : c.getSiblings()) {
            collectHoverStacks(sibling, out);
        }
        if (c.getContents() instanceof TranslatableContents translatable) {
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof Component nested) {
                    collectHoverStacks(nested, out);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------

    private void onTick(Minecraft client) {
        if (client.player == null) {
            return;
        }
        // At the nominal 20 ticks per second, this runs four times a second.
        if (++marketPumpCounter >= 5) { // every 5 ticks
            marketPumpCounter = 0;
            VelneVex.market.pump();
        }

        Config cfg = VelneVex.config();
        if (!cfg.enableTransactionBackfill || !VelneVex.onTrackedServer()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The interval is never shorter than 10 seconds, so a setting of 5 polls every 10. The
        // first eligible tick polls immediately, since lastTransactionPoll starts at 0.
        if (now - lastTransactionPoll < Math.max(10, cfg.transactionPollSeconds) * 1000L) {
            return;
        }
        // The time is stamped before the request completes, so a slow response does not start
        // overlapping polls.
        lastTransactionPoll = now;
        pollTransactions();
    }

    /**
     * Walk the transaction feed and backfill the local player's sales that were
     * missed. A row near an existing record (same item and price, within five
     * minutes) is not duplicated; a nearby record with unknown enchantments is
     * upgraded instead.
     */
    private void pollTransactions() {
        if (!VelneVex.api.hasKey() || VelneVex.api.keyRejected()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        String selfName = mc.getUser() == null ? "" : mc.getUser().getName();
        // Both UUIDs are compared without dashes and in lower case. The account name is a second
        // way to match.
        String selfId = mc.player.getUUID().toString().replace("-", "").toLowerCase();
        VelneVex.api.transactions(1).whenComplete((res, err) -> {
            // A failed request yields nothing, and the next interval simply polls again.
            if (res == null || res.result == null) {
                return;
            }
            // Extract in the callback; apply mutations on the client thread.
            List<TxHit> hits = new ArrayList<>();
            for (ApiModels.Purchase p : res.result) {
                if (p == null || p.seller == null || p.item == null) {
                    continue;
                }
                boolean mine = (p.seller.uuid != null && p.seller.uuid.replace("-", "").toLowerCase().equals(selfId))
                        || (p.seller.name != null && p.seller.name.equalsIgnoreCase(selfName));
                if (!mine) {
                    continue;
                }
                ItemVariant variant = ApiVariants.from(p.item);
                if (variant == null) {
                    continue;
                }
                int count = Math.max(1, p.item.count);
                // Rows without a sale time are dated now, which places them inside the five-minute
                // window of recent local records.
                long when = p.unixMillisDateSold > 0 ? p.unixMillisDateSold : System.currentTimeMillis();
                hits.add(new TxHit(variant, count, p.price, when));
            }
            if (hits.isEmpty()) {
                return;
            }
            // Ledger and store changes run on the client thread, not in the HTTP callback.
            mc.execute(() -> {
                boolean upgraded = false;
                for (TxHit h : hits) {
                    // Replace a nearby record whose enchantments were unknown; otherwise
                    // skip rows that are already recorded nearby.
                    if (VelneVex.ledger.upgradeUnknownEnchants(h.variant, h.count, h.price, h.when,
                            300_000L)) {
                        upgraded = true;
                        continue;
                    }
                    if (VelneVex.ledger.hasNear(h.variant, h.price, h.when, 300_000L)) {
                        continue;
                    }
                    SaleRecord r = new SaleRecord();
                    // The id is built from sale time, variant key and price, so ledger.add can
                    // reject a row seen on an earlier poll.
                    r.id = SaleRecord.apiId(h.when, h.variant.key(), h.price);
                    r.source = SaleSource.AUCTION;
                    r.variant = h.variant;
                    r.quantity = h.count;
                    r.revenue = h.price;
                    r.time = h.when;
                    r.origin = "backfilled from API";
                    if (VelneVex.ledger.add(r)) {
                        VelneVex.store.append(r);
                    }
                }
                // Upgrades change records already written, which appending cannot express, so the
                // whole store is rewritten once per poll.
                if (upgraded) {
                    VelneVex.store.rewrite(VelneVex.ledger.snapshotAll());
                }
            });
        });
    }

    /** One seller-side transaction row reduced to plain (thread-crossing) values. */
    private record TxHit(ItemVariant variant, int count, long price, long when) {
    }

    // ---------------------------------------------------------------------

    /** Client-only feedback shown to the local player. */
    public static void tell(ChatFormatting colour, String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // This prefix is what onAnyMessage filters out, so our own messages are never parsed as
        // sales.
        mc.player.sendSystemMessage(Component.literal("[Ledger] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(message).withStyle(colour)));
    }
}
