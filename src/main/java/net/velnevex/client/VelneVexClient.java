/*
 * Client entry point. onInitializeClient first builds the shared state in VelneVex. It then
 * registers the sale tracker, the offline backfill, a key that opens the ledger screen, tick and
 * connection handlers, and the /ledger command tree. Joining a server opens that account's ledger
 * in the store, once per account until a disconnect clears openedForAccount. The subcommands work
 * directly on VelneVex state: they edit and save config, show or regex-test captured chat,
 * summarise the ledger or pending listings, and remove the last sale. Every message is sent
 * through reply.
 */
package net.velnevex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.velnevex.client.core.Money;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.mc.ItemVariants;
import net.velnevex.client.track.ChatLog;
import net.velnevex.client.track.PendingListings;
import net.velnevex.client.track.SaleTracker;
import net.velnevex.client.ui.LedgerScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Wires the tracker, the offline backfill, the GUI key and a
 * small /ledger command family.
 */
public class VelneVexClient implements ClientModInitializer {

    public static final String MOD_ID = "velnevex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static KeyMapping openKey;
    /**
     * Account whose ledger was last opened. It is reset to null on disconnect, so the next join
     * reopens even the same account.
     */
    private static String openedForAccount = null;

    @Override
    public void onInitializeClient() {
        // Must come first, because the tracker, the backfill and every handler below read VelneVex
        // fields that stay null until init runs.
        VelneVex.init();

        SaleTracker tracker = new SaleTracker();
        tracker.register();
        VelneVex.offline.register();

        // Default key is L, using the game's standard rebindable key mapping.
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.velnevex.open",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_L,
                KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> onDisconnect());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> registerCommands(dispatcher));

        LOGGER.info("[VelneVex] ready; history at {}", VelneVex.configDir);
    }

    private void onTick(Minecraft client) {
        if (openKey == null) return;
        // The loop drains every buffered press in one tick, and each press sets a new ledger
        // screen.
        while (openKey.consumeClick()) {
            client.setScreenAndShow(new LedgerScreen());
        }
    }

    private void onJoin() {
        String account = VelneVex.accountId();
        // A repeated join for the same account keeps the ledger already open instead of loading it
        // again. The backfill join hook also runs only when the account changes.
        if (account.equals(openedForAccount)) return; //same account, already open
        openedForAccount = account;
        VelneVex.store.openAccount(account, VelneVex.ledger);
        VelneVex.offline.onJoin(account);
    }

    private void onDisconnect() {
        // Clearing this makes the next join reopen the account's ledger and run the backfill join
        // hook again.
        openedForAccount = null;
        VelneVex.offline.onDisconnect();
    }

    private void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("ledger")
                .executes(ctx -> {
                    // The screen is opened through the client's executor rather than directly
                    // inside the command callback.
                    Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreenAndShow(new LedgerScreen()));
                    return 1;
                })
                .then(ClientCommands.literal("key")
                        .then(ClientCommands.argument("value", StringArgumentType.word())
                                .executes(ctx -> {
                                    String value = StringArgumentType.getString(ctx, "value");
                                    VelneVex.config().apiKey = value;
                                    VelneVex.saveConfig();
                                    // The DonutApi supplier reads apiKey live, so the new key
                                    // applies at once. Clearing the rejected flag and invalidating
                                    // market data lets the next lookups retry with it.
                                    VelneVex.api.clearKeyRejected();
                                    VelneVex.market.invalidate();
                                    reply(ctx.getSource(), ChatFormatting.GREEN,
                                            "API key saved. It stays in config/velnevex/config.json and is only ever sent to api.donutsmp.net.");
                                    return 1;
                                })))
                // Toggles echoing every server message to chat; capture runs either way.
                .then(ClientCommands.literal("debug")
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            VelneVex.config().debugChat = true;
                            // Each config toggle is saved immediately, so it survives a restart
                            // without a separate save step.
                            VelneVex.saveConfig();
                            reply(ctx.getSource(), ChatFormatting.YELLOW,
                                    "Chat debug on: every server message is now echoed here in grey, action-bar text included.");
                            reply(ctx.getSource(), ChatFormatting.GRAY,
                                    "You usually do not need this. Messages are always captured, so after a sale just run /ledger lines.");
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            VelneVex.config().debugChat = false;
                            VelneVex.saveConfig();
                            reply(ctx.getSource(), ChatFormatting.GRAY, "Chat debug off.");
                            return 1;
                        })))
                .then(ClientCommands.literal("enchants")
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            VelneVex.config().separateEnchantVariants = true;
                            VelneVex.saveConfig();
                            reply(ctx.getSource(), ChatFormatting.GREEN,
                                    "All-time splits into one row per enchantment set.");
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            VelneVex.config().separateEnchantVariants = false;
                            VelneVex.saveConfig();
                            reply(ctx.getSource(), ChatFormatting.GREEN,
                                    "All-time folds enchantments into one row per item.");
                            return 1;
                        })))
                .then(ClientCommands.literal("reload").executes(ctx -> {
                    // Reads patterns and config back from disk, which discards config edits made
                    // in memory but never saved. Pending listings, base prices and craft overrides
                    // are not reloaded here.
                    VelneVex.patterns.load(VelneVex.configDir);
                    VelneVex.store.loadConfig();
                    reply(ctx.getSource(), ChatFormatting.GREEN, "Patterns and config reloaded.");
                    return 1;
                }))
                .then(ClientCommands.literal("lines")
                        .executes(ctx -> lines(ctx.getSource(), 20))
                        .then(ClientCommands.argument("count", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> lines(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))))
                .then(ClientCommands.literal("test")
                        .then(ClientCommands.argument("regex", StringArgumentType.greedyString())
                                .executes(ctx -> test(ctx.getSource(), StringArgumentType.getString(ctx, "regex")))))
                .then(ClientCommands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(ClientCommands.literal("pending").executes(ctx -> pending(ctx.getSource())))
                .then(ClientCommands.literal("undo").executes(ctx -> undo(ctx.getSource())))
        );
    }

    /**
     * Show the server's recent messages, tagged with what the patterns already
     * recognise: [AH] auction sales, [SELL] /sell totals, [$] bare amounts.
     */
    private int lines(FabricClientCommandSource source, int count) {
        List<ChatLog.Line> captured = VelneVex.chatLog.recent(count);
        if (captured.isEmpty()) {
            reply(source, ChatFormatting.GRAY, "No messages captured yet. Stay on the server for a moment and try again.");
            return 1;
        }
        reply(source, ChatFormatting.WHITE,
                "Last " + captured.size() + " server messages (newest first). AH / SELL marks what the patterns already catch:");
        for (ChatLog.Line line : captured) {
            String tag = "";
            ChatFormatting colour = ChatFormatting.DARK_GRAY;
            // Patterns are tried in the order AH, SELL, bare amount, and a line gets the tag of
            // the first one that accepts it. matchMoneyGain signals no match with Long.MIN_VALUE,
            // not null.
            if (VelneVex.patterns.matchAuctionSold(line.text()) != null) {
                tag = "[AH] "; colour = ChatFormatting.GREEN;
            } else if (VelneVex.patterns.matchSellTotal(line.text()) != null) {
                tag = "[SELL] "; colour = ChatFormatting.AQUA;
            } else if (VelneVex.patterns.matchMoneyGain(line.text()) != Long.MIN_VALUE) {
                tag = "[$] "; colour = ChatFormatting.YELLOW;
            }
            // The index lets the player refer back to a specific line, and "(bar)" marks text that
            // arrived as overlay, action-bar, text.
            reply(source, colour, tag + "#" + line.index() + (line.overlay() ? " (bar) " : " ") + line.text());
        }
        reply(source, ChatFormatting.GRAY,
                "[$] is a bare amount: recorded only when a /sell you just closed, or one of your own listings at that price, explains it.");
        reply(source, ChatFormatting.GRAY,
                "Nothing tagged? Add a regex to patterns.json, then /ledger reload. Try one first with /ledger test <regex>.");
        return 1;
    }

    /** Apply a regex to captured messages and show what each group captured. */
    private int test(FabricClientCommandSource source, String regex) {
        Pattern pattern;
        try {
            // A syntax error is reported in chat and the command returns 0 as a failed result,
            // instead of letting the exception escape.
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            reply(source, ChatFormatting.RED, "Bad regex: " + e.getDescription());
            return 0;
        }
        int hits = 0;
        // Every captured line is searched, not just the recent ones. find() is used, so the regex
        // may match any part of a line.
        for (ChatLog.Line line : VelneVex.chatLog.all()) {
            Matcher m = pattern.matcher(line.text());
            if (!m.find()) continue;
            hits++;
            reply(source, ChatFormatting.GREEN, "#" + line.index() + " " + line.text());
            // A named group the pattern lacks comes back as null from group() and prints as "-".
            String amount = group(m, "amount");
            String item = group(m, "item");
            String count = group(m, "count");
            reply(source, ChatFormatting.GRAY,
                    "   amount=" + describe(amount, true) + "  item=" + describe(item, false)
                            + "  count=" + describe(count, false));
        }
        if (hits == 0) {
            reply(source, ChatFormatting.YELLOW, "No captured message matched. /ledger lines shows what is available.");
        } else {
            reply(source, ChatFormatting.WHITE, hits + " match(es). A usable pattern needs an 'amount' named group; 'item', 'buyer' and 'count' are optional.");
        }
        return 1;
    }

    /**
     * Money groups are parsed with Money.parseStrict, whose Long.MIN_VALUE result marks a failure.
     * Otherwise the parsed value is shown through Money.exact, so the player sees how the text
     * parsed rather than just the raw capture.
     */
    private static String describe(String value, boolean money) {
        if (value == null) return "-";
        if (!money) return value;
        long parsed = Money.parseStrict(value);
        return parsed == Long.MIN_VALUE ? value + " (unparseable)"
                : Money.exact(parsed);
    }

    /**
     * Matcher.group throws IllegalArgumentException when the pattern has no group of that name.
     * Turning that into null lets optional groups be requested freely.
     */
    private static String group(Matcher m, String name) {
        try { return m.group(name); } catch (IllegalArgumentException e) { return null; }
    }

    private int status(FabricClientCommandSource source) {
        reply(source, ChatFormatting.WHITE, "Sales recorded: " + VelneVex.ledger.size()
                + "  ·  variants: " + VelneVex.ledger.variantCount()
                + "  ·  earned: " + Money.exact(VelneVex.ledger.totalRevenue()));
        // The filter is shown only for a "no" answer, though a singleplayer world or having no
        // server connection also gives "no".
        reply(source, ChatFormatting.GRAY, "Tracked server: " + (VelneVex.onTrackedServer() ? "yes"
                : "no (filter: '" + VelneVex.config().serverFilter + "')"));
        // Reports one of three states: no key, a key the API last refused, or a key that is set.
        reply(source, ChatFormatting.GRAY, "API key: " + (VelneVex.api.hasKey()
                ? (VelneVex.api.keyRejected() ? "set but rejected" : "set") : "missing — run /api"));
        reply(source, ChatFormatting.GRAY, "Open listings awaiting payout: " + VelneVex.pending.size()
                + "  ·  learned /sell prices: " + VelneVex.basePrices.size());
        reply(source, ChatFormatting.GRAY, "Enchant rows: " + (VelneVex.config().separateEnchantVariants
                ? "split (/ledger enchants off to fold)" : "folded (/ledger enchants on to split)"));
        reply(source, ChatFormatting.DARK_GRAY, "History file: " + VelneVex.store.historyFile());
        return 1;
    }

    private int pending(FabricClientCommandSource source) {
        List<PendingListings.Entry> entries = VelneVex.pending.snapshot();
        if (entries.isEmpty()) {
            reply(source, ChatFormatting.GRAY, "No listings are waiting for a payout.");
            return 1;
        }
        reply(source, ChatFormatting.WHITE, entries.size() + " listing(s) awaiting payout:");
        // At most 15 entries are listed, while the header line still gives the full count.
        for (PendingListings.Entry e : entries.stream().limit(15).toList()) {
            reply(source, ChatFormatting.GRAY, "  " + e.count + "x " + ItemVariants.displayName(e.variant)
                    + " listed at " + Money.exact(e.listedPrice));
        }
        return 1;
    }

    private int undo(FabricClientCommandSource source) {
        List<SaleRecord> all = VelneVex.ledger.snapshotAll();
        if (all.isEmpty()) {
            reply(source, ChatFormatting.GRAY, "Nothing to undo.");
            return 1;
        }
        // Drops the last record in the snapshot's order; e.g. with 5 records, index 4 is removed
        // and 0 to 3 are kept.
        SaleRecord last = all.getLast();
        // keep is a subList view over the snapshot, not a separate list.
        List<SaleRecord> keep = all.subList(0, all.size() - 1);
        // The ledger is rebuilt from the kept records rather than having one entry removed in
        // place. The history file is then rewritten from the same records, so memory and disk
        // agree.
        VelneVex.ledger.clear();
        VelneVex.ledger.loadAll(new ArrayList<>(keep));
        VelneVex.store.rewrite(keep);
        reply(source, ChatFormatting.YELLOW, "Removed the last entry: "
                + last.quantity + "x " + ItemVariants.displayName(last.variant)
                + " for " + Money.exact(last.revenue));
        return 1;
    }

    private static void reply(FabricClientCommandSource source, ChatFormatting colour, String text) {
        // Each message starts with a gold "[Ledger] " prefix, followed by the text in the given
        // colour, as feedback in this client's chat.
        source.sendFeedback(Component.literal("[Ledger] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(colour)));
    }
}
