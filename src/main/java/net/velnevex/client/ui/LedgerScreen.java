/*
 * Shows the sales ledger as a four-tab screen: Recent sales, All-time item variants, Players
 * (buyers) and a Summary of totals. refresh checks the ledger's dirty stamp, the count of finished
 * market lookups and the search text, then rebuilds three row lists through the source filters and
 * the search. applyTable then gives the TableView the columns and a row builder for the active
 * tab. Rendering calls refresh every frame before drawing panels, sidebar, tabs, the table or
 * summary cards, and the status bar. Input handlers switch tabs, change and save the sort, open
 * buyer detail and send paging keys to the table. init must run first, because it creates the
 * table and search box and sets every layout field.
 */
package net.velnevex.client.ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.velnevex.client.VelneVex;
import net.velnevex.client.core.BuyerStats;
import net.velnevex.client.core.ItemVariant;
import net.velnevex.client.core.Money;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.core.SaleSource;
import net.velnevex.client.core.SortKey;
import net.velnevex.client.core.VariantStats;
import net.velnevex.client.mc.ItemVariants;
import net.velnevex.client.store.Config;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The main ledger view. Standard widgets for the plumbing (buttons, the search box), one bespoke
 * {@link TableView} for the table. Everything is rebuilt off the store when its dirty stamp moves.
 */
public class LedgerScreen extends Screen {

    /** Which view is showing. The Summary tab has no table at all, just a breakdown. */
    private enum Tab {
        /**
         * Declaration order is both the left-to-right order of the tab strip and the cycle order
         * of the Tab key, because drawing, hit-testing and key handling all walk values().
         */
        RECENT("Recent", "Every sale as it happened, newest first"),
        ALL_TIME("All-time", "One row per item variant, ranked"),
        PLAYERS("Players", "Who bought your Auction House listings, ranked"),
        SUMMARY("Summary", "Totals and where the money came from");

        /**
         * Text drawn in the tab strip, shortened with an ellipsis when the tab is narrower than
         * the label.
         */
        final String label;
        final String help;

        Tab(String label, String help) {
            this.label = label;
            this.help = help;
        }
    }

    /** Reopening the screen keeps the tab you left it on. */
    private static Tab lastTab = Tab.ALL_TIME;

    /**
     * Each new instance starts on the static lastTab; setTab updates both fields together, so the
     * next screen opens where this one was left.
     */
    private Tab tab = lastTab;

    /**
     * Created in init and replaced on every init; handlers and render use it without a null check,
     * so they rely on init having run.
     */
    private TableView table;
    private EditBox search;

    /**
     * Content area geometry, set in init: the table region below the tab strip and above the
     * footer, to the right of the sidebar.
     */
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;
    private int sidebarX;
    private int sidebarW;
    /**
     * Vertical marks recorded by buildSidebar so drawSidebarText can place the filters heading and
     * decide whether the Quick totals block fits between the checkboxes and the buttons.
     */
    private int filtersBottom;
    private int buttonsTop;
    private int filtersTop;

    /**
     * Row lists are cleared and refilled in place on each rebuild, and the table's row builders
     * index into them, so a row index is only valid for the most recent build.
     */
    private final List<VariantStats> allTimeRows = new ArrayList<>();
    private final List<SaleRecord> recentRows = new ArrayList<>();
    private final List<BuyerStats> playerRows = new ArrayList<>();
    /**
     * Column 0 is always the Item column, so the row builders read column i + 1 for cell i; empty
     * on the Summary tab.
     */
    private List<TableView.Column> currentColumns = List.of();

    /** The data version the rows were last built from, so a tick with no new sales costs nothing. */
    private long lastStamp = -1;
    /** Market lookups finished when the rows were last built. */
    private int lastLookups;
    /**
     * Stored already trimmed and lower-cased, so only typing that changes the normalised query
     * causes a rebuild.
     */
    private String lastQuery = "";

    /**
     * Filter toggles live only on this instance: each newly constructed screen shows both sources
     * and unpriced rows, whatever was chosen last time.
     */
    private boolean showAuction = true;
    private boolean showSell = true;
    private boolean hideUnpriced = false;

    /**
     * One key is shared by the All-time and Recent tabs; the Players tab reads it through
     * playerSortKey. Header clicks save it to config and init reads it back.
     */
    private SortKey sortKey = SortKey.EARNED;
    private boolean sortDescending = true;

    /** A transient line in the status bar ("exported to ...", "re-pricing ..."), with its expiry time. */
    private String toast;
    /**
     * Wall-clock milliseconds after which the status bar goes back to its normal text.
     */
    private long toastUntil;

    public LedgerScreen() {
        // The title component is passed to the base Screen.
        super(Component.literal("Donut Ledger"));
    }

    /**
     * Order matters here: the sort is read before the table exists, the layout fields are computed
     * before the sidebar and table use them, and refresh runs last so the new table gets data.
     */
    @Override
    protected void init() {
        Config cfg = VelneVex.config();
        try {
            // valueOf throws IllegalArgumentException when the stored name matches no constant,
            // and that case falls back to EARNED.
            sortKey = SortKey.valueOf(cfg.sortKey);
        } catch (IllegalArgumentException e) {
            sortKey = SortKey.EARNED;
        }
        sortDescending = cfg.sortDescending;

        int pad = Theme.GAP_M;
        sidebarX = pad;

        // The sidebar takes 30% of the width, clamped between 118 and the theme maximum. For
        // example, a width of 300 gives 90, which is raised to 118.
        sidebarW = Math.clamp(width * 3 / 10, 118, Theme.SIDEBAR_WIDTH);
        contentX = sidebarX + sidebarW + 8;

        // The content starts below the tab strip, which sits at the top padding.
        contentY = pad + Theme.TAB_HEIGHT + Theme.GAP_S;
        contentW = width - contentX - pad;
        // Clamped at zero so a very short window gives an empty table area instead of a negative
        // height.
        contentH = Math.max(0, height - contentY - pad - Theme.FOOTER_HEIGHT - Theme.GAP_S);

        // A fresh table has no scroll or selection state, so both reset whenever init runs again.
        table = new TableView(font);
        table.setBounds(contentX, contentY, contentW, contentH);
        table.setSort(sortKey, sortDescending);

        // The sidebar must come before refresh, because refresh reads the search box value. The
        // forced refresh fills the new table even when the data stamp has not moved.
        buildSidebar(sidebarX, pad, sidebarW);
        refresh(true);
    }

    private void buildSidebar(int sx, int sy, int sw) {
        // The first 26 pixels are left for the title and subtitle text that drawSidebarText draws
        // above the search label.
        int cursor = sy + 26;

        // Search. The label is drawn above the box in the render pass.
        search = new EditBox(font, sx + 4, cursor + 11, sw - 8, 16, Component.literal("Search items"));
        search.setHint(Component.literal("item or player"));
        search.setMaxLength(64);
        // Fires on every edit, but refresh(false) returns early unless the trimmed, lower-cased
        // query actually changed, so adding a trailing space does not rebuild anything.
        search.setResponder(v -> refresh(false));
        addRenderableWidget(search);
        // 11 pixels for the label drawn above the box, 16 for the box itself and 6 of spacing.
        cursor += 33;

        // An 8-pixel gap, then filtersTop marks where the divider and the "Sources & filters"
        // heading go, and 12 pixels are kept for that heading.
        cursor += 8;
        filtersTop = cursor;
        cursor += 12;

        // Each checkbox forces a refresh, because the filter flags are not part of refresh's
        // change check and would otherwise be ignored until the next data change.
        Checkbox auction = Checkbox.builder(Component.literal("Auction House"), font)
                .pos(sx + 4, cursor)
                .selected(showAuction)
                .maxWidth(sw - 8)
                .tooltip(Tooltip.create(Component.literal("Include sales made through /ah")))
                .onValueChange((box, value) -> {
                    showAuction = value;
                    refresh(true);
                }).build();
        addRenderableWidget(auction);
        // Checkbox rows are 22 pixels apart.
        cursor += 22;

        Checkbox sell = Checkbox.builder(Component.literal("/sell"), font)
                .pos(sx + 4, cursor)
                .selected(showSell)
                .maxWidth(sw - 8)
                .tooltip(Tooltip.create(Component.literal("Include items sold to the server at base price")))
                .onValueChange((box, value) -> {
                    showSell = value;
                    refresh(true);
                }).build();
        addRenderableWidget(sell);
        cursor += 22;

        // Turning this on removes All-time rows that have no cost after pricing and merging; the
        // Recent and Players tabs ignore it.
        Checkbox priced = Checkbox.builder(Component.literal("Priced only"), font)
                .pos(sx + 4, cursor)
                .selected(hideUnpriced)
                .maxWidth(sw - 8)
                .tooltip(Tooltip.create(Component.literal(
                        "Hide rows with no current Auction House price, so profit is comparable")))
                .onValueChange((box, value) -> {
                    hideUnpriced = value;
                    refresh(true);
                }).build();
        addRenderableWidget(priced);
        cursor += 22;

        // Bottom of the last checkbox row; the Quick totals block is skipped if it would come
        // closer to this than 8 pixels.
        filtersBottom = cursor;

        // Buttons float to the bottom of the sidebar; the totals block sits just above them.
        int buttonW = sw - 8;
        // The buttons stack upward from just above the footer: the Close button's top edge goes
        // here, and each further button sits 24 pixels higher (20 tall plus a 4-pixel gap).
        int by = height - Theme.GAP_M - Theme.FOOTER_HEIGHT - Theme.GAP_S - 20;

        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(sx + 4, by, buttonW, 20).build());
        by -= 24;

        addRenderableWidget(Button.builder(Component.literal("Export CSV"), b -> exportCsv())
                .bounds(sx + 4, by, buttonW, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Write the current table to config/velnevex/exports")))
                .build());
        by -= 24;

        addRenderableWidget(Button.builder(Component.literal("Refresh prices"), b -> refreshPrices())
                .bounds(sx + 4, by, buttonW, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Drop cached Auction House prices and look them up again")))
                .build());

        // Top edge of the highest button, Refresh prices; drawSidebarText builds the totals block
        // upward from this point.
        buttonsTop = by;
    }

    // ---------------------------------------------------------------------
    //  Data
    // ---------------------------------------------------------------------

    /**
     * Rebuild the visible rows if anything changed. Called every frame, so the cheap check has to
     * stay cheap: the common case is an equal stamp and returning immediately.
     */
    private void refresh(boolean force) {
        // Uses an empty query if the search box does not exist yet; otherwise the query is
        // normalised exactly as lastQuery is stored, so the equality check below compares like
        // with like.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        long stamp = VelneVex.ledger.dirtyStamp();
        // Prices that arrived since the last build change the All-time rows too.
        int lookups = VelneVex.market.completedLookups();
        // The cheap path: no force, same data stamp, same number of finished lookups and same
        // query means nothing visible could have changed.
        if (!force && stamp == lastStamp && lookups == lastLookups && query.equals(lastQuery)) {
            return;
        }
        // The markers are updated before rebuilding, so the next frame's check compares against
        // the state this build used.
        lastStamp = stamp;
        lastLookups = lookups;
        lastQuery = query;

        // All three lists are rebuilt whatever the tab is, so a tab switch only needs applyTable
        // and never has to rebuild data.
        rebuildAllTime(query);
        rebuildRecent(query);
        rebuildPlayers(query);

        applyTable();
    }

    /**
     * The steps run in this order: filter by source and search, price, merge enchant variants,
     * drop unpriced rows, then sort. Each step depends on the one before it.
     */
    private void rebuildAllTime(String query) {
        allTimeRows.clear();
        for (VariantStats s : VelneVex.ledger.allTime()) {
            if (!sourceAllowed(s) || !matches(s.variant, query)) {
                continue;
            }
            allTimeRows.add(s);
        }
        // Pricing comes before merging, because mergeGroup takes the merged row's cost from the
        // parts' hasCost and unitCost.
        VelneVex.applyPricing(allTimeRows);
        // Collapse enchant variants down to one row per item when the player asked for that. The
        // merged row carries the parts, so its tooltip still shows the breakdown.
        if (!VelneVex.config().separateEnchantVariants) {
            mergeEnchantVariants();
        }
        if (hideUnpriced) {
            // Runs after merging, so a merged row stays visible if at least one of its parts had a
            // price.
            allTimeRows.removeIf(s -> !s.hasCost());
        }

        Comparator<VariantStats> comparator = sortKey.comparator();
        // Ascending comparators are reversed for the descending order.
        allTimeRows.sort(sortDescending ? comparator.reversed() : comparator);
    }

    /**
     * Merge every group of variants that share a {@link ItemVariant#baseKey()} into one row.
     *
     * <p>Works on the already-filtered rows, so the merged totals follow the source filters.
     * Revenue, units and sale counts sum; best price and last sale take the maximum. Cost basis is
     * the cheapest unit price among the priced parts.
     */
    private void mergeEnchantVariants() {
        // Groups are keyed by the base key in first-seen order; the final order does not depend on
        // this, because rebuildAllTime sorts afterwards.
        Map<String, List<VariantStats>> groups = new LinkedHashMap<>();
        for (VariantStats s : allTimeRows) {
            groups.computeIfAbsent(s.variant.baseKey(), k -> new ArrayList<>()).add(s);
        }
        // If every group holds a single row, the list is left exactly as it was.
        boolean anyMerged = false;
        for (List<VariantStats> g : groups.values()) {
            if (g.size() > 1) {
                anyMerged = true;
                break;
            }
        }
        if (!anyMerged) {
            return;
        }

        List<VariantStats> merged = new ArrayList<>(groups.size());
        for (List<VariantStats> g : groups.values()) {
            // A one-row group keeps its original stats object, so only real merges create new
            // rows.
            merged.add(g.size() == 1 ? g.getFirst() : mergeGroup(g));
        }
        allTimeRows.clear();
        allTimeRows.addAll(merged);
    }

    /**
     * Builds one row from several variants of the same base item: counts and revenue are summed,
     * the first sale time takes the minimum, and the last sale time and best unit price take the
     * maximum.
     */
    private static VariantStats mergeGroup(List<VariantStats> parts) {
        // The merged row's variant comes from the first part with its enchantment map replaced by
        // an empty one, so it displays as the plain item.
        ItemVariant v = parts.getFirst().variant.copy();
        // Collapsed to one item: drop every enchantment.
        v.enchants = new TreeMap<>();
        v.seal();

        VariantStats m = new VariantStats(v);
        // Starts at the largest long so the first part's time always replaces it through Math.min.
        m.firstSaleTime = Long.MAX_VALUE;
        for (VariantStats s : parts) {
            m.units += s.units;
            m.sales += s.sales;
            m.revenue += s.revenue;
            m.firstSaleTime = Math.min(m.firstSaleTime, s.firstSaleTime);
            m.lastSaleTime = Math.max(m.lastSaleTime, s.lastSaleTime);
            m.bestUnitPrice = Math.max(m.bestUnitPrice, s.bestUnitPrice);
            m.auctionUnits += s.auctionUnits;
            m.auctionRevenue += s.auctionRevenue;
            m.sellUnits += s.sellUnits;
            m.sellRevenue += s.sellRevenue;
        }
        // Cheapest priced part sets the floor, and which basis to report with it.
        long best = -1;
        VariantStats.CostBasis basis = VariantStats.CostBasis.UNKNOWN;
        for (VariantStats s : parts) {
            if (s.hasCost() && (best < 0 || s.unitCost < best)) {
                best = s.unitCost;
                basis = s.costBasis;
            }
        }
        m.unitCost = best;
        m.costBasis = basis;
        // A non-null mergedParts marks a merged row: allTimeRow shows "N enchant variants" as the
        // second line, and the tooltip lists each part.
        m.mergedParts = List.copyOf(parts);
        return m;
    }

    private void rebuildRecent(String query) {
        recentRows.clear();
        // The config value is clamped to 50 to 100 rows, so a configured 500 fetches 100 and a
        // configured 10 fetches 50.
        int limit = Math.clamp(VelneVex.config().recentLimit, 50, 100);
        for (SaleRecord r : VelneVex.ledger.recent(limit)) {
            // && binds tighter than ||, so this skips auction sales while the auction filter is
            // off and /sell sales while the sell filter is off; a sale from any other source
            // always passes.
            if (r.source == SaleSource.AUCTION && !showAuction || r.source == SaleSource.SELL_COMMAND && !showSell) {
                continue;
            }
            // Searches the same name, key and enchantment text as the All-time tab.
            if (!matches(r.variant, query)) {
                continue;
            }
            recentRows.add(r);
        }
    }

    /**
     * The Players list is cleared first, so turning the auction source off leaves it empty.
     */
    private void rebuildPlayers(String query) {
        playerRows.clear();
        // /sell has no buyer, so this tab is Auction House only by definition.
        if (!showAuction) {
            return;
        }
        for (BuyerStats s : VelneVex.ledger.buyers()) {
            // Here the search matches only the buyer's name, ignoring case, and never item names.
            if (!query.isEmpty() && !s.name.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            playerRows.add(s);
        }
        Comparator<BuyerStats> comparator = playerComparator();
        // Sorted by the mapped key, which may differ from sortKey when the shared key has no buyer
        // meaning.
        playerRows.sort(sortDescending ? comparator.reversed() : comparator);
    }

    /** Comparator for the Players tab, keyed by {@link #playerSortKey()}. */
    private Comparator<BuyerStats> playerComparator() {
        // EARNED and any key without a case here both sort by revenue.
        Comparator<BuyerStats> comparator;
        switch (playerSortKey()) {
            case SOLD -> comparator = Comparator.comparingLong(s -> s.units);
            case SALES -> comparator = Comparator.comparingLong(s -> s.sales);
            case AVG -> comparator = Comparator.comparingLong(BuyerStats::avgUnitRevenue);
            case RECENT -> comparator = Comparator.comparingLong(s -> s.lastSaleTime);
            // Names are compared in lower case, so the order ignores case.
            case NAME -> comparator = Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT));
            default -> comparator = Comparator.comparingLong(s -> s.revenue);
        }
        return comparator;
    }

    /** The current sort key if the Players tab supports it, otherwise EARNED. */
    private SortKey playerSortKey() {
        // Keys with no buyer meaning, such as COST, PROFIT or MARGIN, map to EARNED here. sortKey
        // itself is left unchanged, so going back to All-time restores the earlier sort.
        return switch (sortKey) {
            case SOLD, SALES, AVG, RECENT, NAME, EARNED -> sortKey;
            default -> SortKey.EARNED;
        };
    }

    /**
     * Takes a variant's units from both channels into account. For example, with auction off and
     * sell on, a variant with 3 auction units and 0 sell units is hidden, but 3 and 2 stays
     * visible. With both sources off, every row is hidden.
     */
    private boolean sourceAllowed(VariantStats s) {
        // A variant sold through both channels stays visible as long as either one is enabled.
        if (!showAuction && s.auctionUnits > 0 && s.sellUnits == 0) {
            return false;
        }
        if (!showSell && s.sellUnits > 0 && s.auctionUnits == 0) {
            return false;
        }
        return showAuction || showSell;
    }

    /**
     * An empty query matches everything. Otherwise the lower-case query must appear in the display
     * name, the variant key or the enchantment suffix, each compared in lower case.
     */
    private boolean matches(ItemVariant v, String query) {
        if (query.isEmpty()) {
            return true;
        }
        if (ItemVariants.displayName(v).toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        if (v.key().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        return v.enchantSuffix().toLowerCase(Locale.ROOT).contains(query);
    }

    /** Rebuild the column set and hand the table fresh data for whatever tab is active. */
    private void applyTable() {
        // Bounds are re-applied each time, so the table follows the layout fields set by the
        // latest init.
        table.setBounds(contentX, contentY, contentW, contentH);
        if (tab == Tab.ALL_TIME) {
            currentColumns = allTimeColumns();
            table.setColumns(currentColumns);
            // The table gets a row count and a method that builds the Row for an index from the
            // list just rebuilt.
            table.setData(allTimeRows.size(), this::allTimeRow);
            table.setSort(sortKey, sortDescending);
        } else if (tab == Tab.RECENT) {
            currentColumns = recentColumns();
            table.setColumns(currentColumns);
            table.setData(recentRows.size(), this::recentRow);
            table.setSort(sortKey, sortDescending);
        } else if (tab == Tab.PLAYERS) {
            currentColumns = playerColumns();
            table.setColumns(currentColumns);
            table.setData(playerRows.size(), this::playerRow);
            // The Players tab is given the mapped key, so the header it highlights matches the
            // order playerRows was actually sorted in.
            table.setSort(playerSortKey(), sortDescending);
        } else {
            // Summary has no table, so hand the table an empty view rather than stale rows.
            currentColumns = List.of();
            table.setColumns(currentColumns);
            // Zero rows with a builder that is never needed keeps the table in a consistent state
            // while the Summary tab is showing.
            table.setData(0, i -> new TableView.Row());
            table.setSort(sortKey, sortDescending);
        }
    }

    // ---------------------------------------------------------------------
    //  Columns
    // ---------------------------------------------------------------------

    /** A numeric column that is shown or dropped depending on the available width. */
    private record Candidate(String label, int width, SortKey key, String help) {}

    /** One label/value row in a summary section. */
    private record SummaryCard(String label, String value, int colour) {}

    /**
     * Minimum width of the Item column. The Item column takes the slack; when it would fall below
     * this, the least essential columns are dropped entirely rather than squeezed.
     */
    private static final int MIN_NAME = 88;

    /**
     * Keeps numeric columns until the Item column would drop below MIN_NAME. For example, All-time
     * widths sum to 344; with 400 available the slack is 56, so Margin (56) is dropped, leaving
     * 288 used and an Item width of 112.
     */
    private List<TableView.Column> fitColumns(List<Candidate> displayOrder, List<Candidate> dropOrder, SortKey nameSort) {
        // The left text inset and the scrollbar strip are not available to columns.
        int available = contentW - Theme.GAP_S - Theme.SCROLLBAR_WIDTH;
        List<Candidate> kept = new ArrayList<>(displayOrder);

        int used = kept.stream().mapToInt(Candidate::width).sum();
        for (Candidate drop : dropOrder) {
            // Checked before each drop, so columns are only removed until Item reaches its minimum
            // and no further.
            if (available - used >= MIN_NAME) {
                break;
            }
            // remove compares records by their components and returns false when that candidate is
            // no longer in the list, and then nothing is subtracted.
            if (kept.remove(drop)) {
                used -= drop.width();
            }
        }

        // Columns missing from the drop order, such as Earned on every tab, are never removed. If
        // the drops run out, Item still gets 88 and the total goes past the available width.
        int nameWidth = Math.max(MIN_NAME, available - used);
        List<TableView.Column> columns = new ArrayList<>();
        // Item is added first and always present, which is why every row builder offsets its cell
        // index by one.
        columns.add(TableView.Column.text("Item", nameWidth, nameSort,
                nameSort == null ? null : nameSort.help()));
        for (Candidate c : kept) {
            columns.add(TableView.Column.number(c.label(), c.width(), c.key(), c.help()));
        }
        return columns;
    }

    private List<TableView.Column> allTimeColumns() {
        // Earned is left out of the drop order below, so it stays however narrow the window gets.
        Candidate sold = new Candidate("Sold", 52, SortKey.SOLD, SortKey.SOLD.help());
        Candidate earned = new Candidate("Earned", 62, SortKey.EARNED, SortKey.EARNED.help());
        Candidate cost = new Candidate("AH cost", 60, SortKey.COST, SortKey.COST.help());
        Candidate profit = new Candidate("Profit", 62, SortKey.PROFIT, SortKey.PROFIT.help());
        Candidate margin = new Candidate("Margin", 56, SortKey.MARGIN, SortKey.MARGIN.help());
        Candidate avg = new Candidate("Avg", 52, SortKey.AVG, SortKey.AVG.help());

        // First list is the display order; second is the order columns are dropped when space runs out.
        return fitColumns(
                List.of(sold, earned, cost, profit, margin, avg),
                List.of(margin, avg, cost, profit, sold),
                SortKey.NAME);
    }

    private List<TableView.Column> recentColumns() {
        // All keys are null, so these headers carry no sort and the cells are chosen by label in
        // recentRow.
        Candidate via = new Candidate("Via", 38, null, "Where the sale happened");
        Candidate qty = new Candidate("Qty", 44, null, "Units in this sale");
        Candidate earned = new Candidate("Earned", 64, null, "Money received for this sale");
        Candidate when = new Candidate("When", 62, null, "Time since the sale");

        return fitColumns(
                List.of(via, qty, earned, when),
                List.of(via, when, qty),
                null);
    }

    private List<TableView.Column> playerColumns() {
        // The buyer's unit count reuses SOLD, so one saved key means "units" on both the All-time
        // and Players tabs.
        Candidate items = new Candidate("Items", 52, SortKey.SOLD, "Units this player bought");
        Candidate earned = new Candidate("Earned", 62, SortKey.EARNED, "Total money received from this player");
        Candidate sales = new Candidate("Sales", 52, SortKey.SALES, "Separate sale events with this player");
        Candidate avg = new Candidate("Avg", 52, SortKey.AVG, "Average money received per unit from this player");
        Candidate last = new Candidate("Last", 62, SortKey.RECENT, "Most recent sale to this player");

        return fitColumns(
                List.of(items, earned, sales, avg, last),
                List.of(last, avg, sales, items),
                SortKey.NAME);
    }

    /**
     * Builds one All-time row on demand from the current list and column set.
     */
    private TableView.Row allTimeRow(int index) {
        VariantStats s = allTimeRows.get(index);
        TableView.Row row = new TableView.Row();
        row.source = s;
        row.icon = ItemVariants.toDisplayStack(s.variant);
        row.primary = ItemVariants.displayName(s.variant);
        // A merged row shows how many variants it combines; any other row shows its enchantment
        // suffix.
        row.secondary = s.mergedParts != null ? (s.mergedParts.size() + " enchant variants") : s.variant.enchantSuffix();

        // The cell count is the column count minus Item, floored at zero so an empty column list
        // gives no cells.
        int n = Math.max(0, currentColumns.size() - 1);
        row.cells = new String[n];
        row.cellColours = new int[n];
        for (int i = 0; i < n; i++) {
            // The cell content follows the column's sort key, so the cells stay aligned with
            // whichever columns fitColumns kept.
            SortKey key = currentColumns.get(i + 1).sortKey();
            switch (key) {
                case SOLD -> { row.cells[i] = Money.count(s.units); row.cellColours[i] = Theme.TEXT; }
                case EARNED -> { row.cells[i] = Money.compact(s.revenue); row.cellColours[i] = Theme.TEXT; }
                case COST -> {
                    // Unpriced rows show an em dash in faint text for cost, profit and margin,
                    // instead of a misleading zero.
                    row.cells[i] = s.hasCost() ? Money.compact(s.unitCost) : "\u2014";
                    row.cellColours[i] = s.hasCost() ? Theme.TEXT_DIM : Theme.TEXT_FAINT;
                }
                case PROFIT -> {
                    row.cells[i] = s.hasCost() ? Money.compactSigned(s.profit()) : "\u2014";
                    row.cellColours[i] = s.hasCost() ? Theme.money(s.profit()) : Theme.TEXT_FAINT;
                }
                case MARGIN -> {
                    row.cells[i] = s.hasCost() ? Fmt.percent(s.margin()) : "\u2014";
                    // Margin is coloured by the sign of profit, so it matches the Profit column.
                    row.cellColours[i] = s.hasCost() ? Theme.money(s.profit()) : Theme.TEXT_FAINT;
                }
                case AVG -> { row.cells[i] = Money.compact(s.avgUnitRevenue()); row.cellColours[i] = Theme.TEXT_DIM; }
                // case null lets a column with no key produce an empty cell instead of throwing
                // from the switch.
                case null, default -> { row.cells[i] = ""; row.cellColours[i] = Theme.TEXT_DIM; }
            }
        }
        row.tooltip = allTimeTooltip(s);
        return row;
    }

    /**
     * Lines are built in this order: name, enchantment details or merged breakdown, contents,
     * sales figures, cost and profit, then sales by channel and the last sale time.
     */
    private List<Component> allTimeTooltip(VariantStats s) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(ItemVariants.displayName(s.variant)).withStyle(ChatFormatting.WHITE));
        if (s.mergedParts != null) {
            tip.add(Component.literal("Combines " + s.mergedParts.size() + " enchant variants (/ledger enchants on to split)")
                    .withStyle(ChatFormatting.AQUA));
            for (VariantStats p : s.mergedParts) {
                // Unknown enchantments are checked first, because such a variant may have an empty
                // suffix that would otherwise read as "No enchantments".
                String label = p.variant.enchantsUnknown
                        ? "Enchantments unknown"
                        : (p.variant.enchantSuffix().isEmpty() ? "No enchantments" : p.variant.enchantSuffix());
                tip.add(line("  " + label, Money.count(p.units) + " units \u00b7 " + Money.compact(p.revenue)));
            }
        } else if (s.variant.enchantsUnknown) {
            tip.add(Component.literal("Enchantments: unknown (sale came from chat only)").withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("List with /ah sell <price> so the next one is captured").withStyle(ChatFormatting.DARK_GRAY));
        } else if (!s.variant.enchantSuffix().isEmpty()) {
            tip.add(Component.literal("Enchantments: " + s.variant.enchantSuffix()).withStyle(ChatFormatting.AQUA));
        } else {
            tip.add(Component.literal("No enchantments").withStyle(ChatFormatting.GRAY));
        }
        // Only shown when the variant recorded a non-empty contents list.
        if (s.variant.contentsSummary != null && !s.variant.contentsSummary.isEmpty()) {
            tip.add(Component.literal("Contains: " + String.join(", ", s.variant.contentsSummary)).withStyle(ChatFormatting.GRAY));
        }
        tip.add(Component.literal(" "));

        tip.add(line("Units sold", Money.count(s.units)));
        tip.add(line("Sale events", Money.count(s.sales)));
        tip.add(line("Total earned", Money.exact(s.revenue)));
        tip.add(line("Average per unit", Money.exact(s.avgUnitRevenue())));
        tip.add(line("Best unit price", Money.exact(s.bestUnitPrice)));
        tip.add(Component.literal(" "));

        // Priced rows show cost and profit. Unpriced rows say whether a price is still awaited or
        // pricing is switched off in config.
        if (s.hasCost()) {
            tip.add(line("Cost to replace one", Money.exact(s.unitCost) + " (" + s.costBasis.label() + ")"));
            tip.add(line("Cost for " + Money.count(s.units), Money.exact(s.totalCost())));
            long profit = s.profit();
            tip.add(Component.literal("Profit: " + Money.compactSigned(profit) + "  (" + Fmt.percent(s.margin()) + ")")
                    .withStyle(profit >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (VelneVex.config().enableMarketPricing) {
            tip.add(Component.literal("No current Auction House price yet").withStyle(ChatFormatting.GRAY));
        } else {
            tip.add(Component.literal("Market pricing is off").withStyle(ChatFormatting.GRAY));
        }

        tip.add(Component.literal(" "));
        // A channel line only appears when that channel has units, so a variant sold only one way
        // shows a single line.
        if (s.auctionUnits > 0) {
            tip.add(line("via Auction House", Money.count(s.auctionUnits) + " units, " + Money.compact(s.auctionRevenue)));
        }
        if (s.sellUnits > 0) {
            tip.add(line("via /sell", Money.count(s.sellUnits) + " units, " + Money.compact(s.sellRevenue)));
        }
        tip.add(line("Last sold", Fmt.absolute(s.lastSaleTime)));
        return tip;
    }

    /**
     * Builds one Recent row. Cells are matched by column label because these columns have no sort
     * keys, so renaming a label in recentColumns needs the same change here.
     */
    private TableView.Row recentRow(int index) {
        SaleRecord r = recentRows.get(index);
        TableView.Row row = new TableView.Row();
        row.source = r;
        row.icon = ItemVariants.toDisplayStack(r.variant);
        row.primary = ItemVariants.displayName(r.variant);
        row.secondary = r.variant.enchantSuffix();

        int n = Math.max(0, currentColumns.size() - 1);
        row.cells = new String[n];
        row.cellColours = new int[n];
        for (int i = 0; i < n; i++) {
            switch (currentColumns.get(i + 1).label()) {
                case "Via" -> {
                    row.cells[i] = r.source.badge();
                    // Auction sales are tinted with the accent colour; every other source is
                    // dimmed.
                    row.cellColours[i] = r.source == SaleSource.AUCTION ? Theme.ACCENT : Theme.TEXT_DIM;
                }
                case "Qty" -> { row.cells[i] = Money.count(r.quantity); row.cellColours[i] = Theme.TEXT; }
                case "Earned" -> { row.cells[i] = Money.compact(r.revenue); row.cellColours[i] = Theme.POSITIVE; }
                case "When" -> { row.cells[i] = Fmt.relative(r.time); row.cellColours[i] = Theme.TEXT_FAINT; }
                default -> { row.cells[i] = ""; row.cellColours[i] = Theme.TEXT_DIM; }
            }
        }

        // The tooltip is built along with the row and includes the buyer only when the sale
        // recorded a non-blank one.
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(ItemVariants.displayName(r.variant)).withStyle(ChatFormatting.WHITE));
        if (r.variant.enchantsUnknown) {
            tip.add(Component.literal("Enchantments: unknown (sale came from chat only)").withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("List with /ah sell <price> so the next one is captured").withStyle(ChatFormatting.DARK_GRAY));
        } else if (!r.variant.enchantSuffix().isEmpty()) {
            tip.add(Component.literal("Enchantments: " + r.variant.enchantSuffix()).withStyle(ChatFormatting.AQUA));
        } else {
            tip.add(Component.literal("No enchantments").withStyle(ChatFormatting.GRAY));
        }
        tip.add(Component.literal(" "));
        tip.add(line("Sold via", r.source.label()));
        if (r.buyer != null && !r.buyer.isBlank()) {
            tip.add(line("Bought by", r.buyer));
        }
        tip.add(line("Quantity", Money.count(r.quantity)));
        tip.add(line("Received", Money.exact(r.revenue)));
        tip.add(line("Per unit", Money.exact(r.revenuePerUnit())));
        tip.add(line("When", Fmt.absolute(r.time)));
        // Shown only when the record carries origin text.
        if (r.origin != null) {
            tip.add(Component.literal("Source: " + r.origin).withStyle(ChatFormatting.DARK_GRAY));
        }
        row.tooltip = tip;
        return row;
    }

    /**
     * Builds one Players row; buyers have no item, so no icon is set.
     */
    private TableView.Row playerRow(int index) {
        BuyerStats s = playerRows.get(index);
        TableView.Row row = new TableView.Row();
        row.source = s;
        row.primary = s.name;
        // Singular wording for exactly one sale, counted wording otherwise.
        row.secondary = s.sales == 1 ? "1 buy" : Money.count(s.sales) + " buys";

        int n = Math.max(0, currentColumns.size() - 1);
        row.cells = new String[n];
        row.cellColours = new int[n];
        for (int i = 0; i < n; i++) {
            SortKey key = currentColumns.get(i + 1).sortKey();
            switch (key) {
                case SOLD -> { row.cells[i] = Money.count(s.units); row.cellColours[i] = Theme.TEXT; }
                case EARNED -> { row.cells[i] = Money.compact(s.revenue); row.cellColours[i] = Theme.POSITIVE; }
                case SALES -> { row.cells[i] = Money.count(s.sales); row.cellColours[i] = Theme.TEXT_DIM; }
                case AVG -> { row.cells[i] = Money.compact(s.avgUnitRevenue()); row.cellColours[i] = Theme.TEXT_DIM; }
                case RECENT -> { row.cells[i] = Fmt.relative(s.lastSaleTime); row.cellColours[i] = Theme.TEXT_FAINT; }
                // Covers a null key and keys with no buyer column.
                case null, default -> { row.cells[i] = ""; row.cellColours[i] = Theme.TEXT_DIM; }
            }
        }
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(s.name).withStyle(ChatFormatting.WHITE));
        tip.add(Component.literal(" "));
        tip.add(line("Sale events", Money.count(s.sales)));
        tip.add(line("Items bought", Money.count(s.units)));
        tip.add(line("Total paid", Money.exact(s.revenue)));
        tip.add(line("Average per unit", Money.exact(s.avgUnitRevenue())));
        tip.add(line("Average per sale", Money.exact(s.avgSaleRevenue())));
        tip.add(Component.literal(" "));
        tip.add(line("First bought", Fmt.absolute(s.firstSaleTime)));
        tip.add(line("Last bought", Fmt.absolute(s.lastSaleTime)));
        tip.add(Component.literal(" "));
        // The hint matches mouseClicked, which opens the detail screen for a clicked buyer row.
        tip.add(Component.literal("Click to see everything they bought").withStyle(ChatFormatting.YELLOW));
        row.tooltip = tip;
        return row;
    }

    /**
     * A grey "label: " followed by the value in white, used by every tooltip in this screen.
     */
    private static Component line(String label, String value) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    // ---------------------------------------------------------------------
    //  Render
    // ---------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A dark translucent fill over whatever is behind the screen.
        g.fill(0, 0, width, height, Theme.SCRIM);
    }

    /**
     * Order matters: refresh first so the drawing uses current rows, then panels under the
     * widgets, then the base call draws the widgets, then text, table, status bar and, last, the
     * tooltip on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Keep stats live while the screen sits open: this no-ops unless something actually changed.
        refresh(false);

        // Sidebar and content panels both span from y 8 to 8 pixels above the bottom edge.
        drawPanel(g, sidebarX, 8, sidebarW, height - 16);
        drawPanel(g, contentX, 8, contentW, height - 16);

        super.extractRenderState(g, mouseX, mouseY, partialTick);

        drawSidebarText(g);
        drawTabs(g, mouseX, mouseY);
        if (tab == Tab.SUMMARY) {
            drawSummary(g);
        } else if (isEmpty()) {
            drawEmptyState(g);
        } else {
            table.render(g, mouseX, mouseY);
        }
        drawStatusBar(g);

        // The header tooltip wins over the row tooltip. Row tooltips are only asked for when the
        // table is actually drawn, that is, not on Summary and not in the empty state.
        List<Component> tip = table == null ? null : table.headerTooltip(mouseX, mouseY);
        if (tip == null && tab != Tab.SUMMARY && !isEmpty()) {
            tip = table.hoveredTooltip();
        }
        if (tip != null) {
            g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    /**
     * Recent and any other tab fall to the default branch and check recentRows; render handles
     * Summary before calling this.
     */
    private boolean isEmpty() {
        return switch (tab) {
            case ALL_TIME -> allTimeRows.isEmpty();
            case PLAYERS -> playerRows.isEmpty();
            default -> recentRows.isEmpty();
        };
    }

    /**
     * Fills the panel, then draws a 1-pixel top edge in the stronger border colour and 1-pixel
     * bottom, left and right edges.
     */
    private void drawPanel(GuiGraphicsExtractor g, int px, int py, int pw, int ph) {
        g.fill(px, py, px + pw, py + ph, Theme.PANEL);
        // A lighter top edge and a darker outline frame the panel.
        g.fill(px, py, px + pw, py + 1, Theme.BORDER_STRONG);
        g.fill(px, py + ph - 1, px + pw, py + ph, Theme.BORDER);
        g.fill(px, py, px + 1, py + ph, Theme.BORDER);
        g.fill(px + pw - 1, py, px + pw, py + ph, Theme.BORDER);
    }

    /**
     * Draws the text that goes with the widgets: title, subtitle, the search label above the box,
     * the filters heading, and the totals block when it fits.
     */
    private void drawSidebarText(GuiGraphicsExtractor g) {
        int sx = sidebarX + 4;
        int sy = 12;
        int innerRight = sidebarX + sidebarW - 4;
        g.text(font, Fmt.ellipsise(font, "Donut Ledger", sidebarW - 8), sx, sy, Theme.TEXT);
        g.text(font, "Sales overview", sx, sy + 11, Theme.TEXT_FAINT);

        g.text(font, "Search", sx, sy + 22, Theme.TEXT_DIM);

        g.fill(sx, filtersTop - 4, innerRight, filtersTop - 3, Theme.DIVIDER);
        g.text(font, "Sources & filters", sx, filtersTop, Theme.ACCENT);

        // The totals block is 51 pixels tall and placed 8 pixels above the buttons. For example,
        // with buttonsTop 300 and filtersBottom 200, top is 241, which is at least 208, so it is
        // drawn.
        int blockHeight = 51;
        int top = buttonsTop - 8 - blockHeight;
        if (top < filtersBottom + 8) {
            return;
        }

        g.fill(sx, top - 8 + 2, innerRight, top - 8 + 3, Theme.DIVIDER);
        g.text(font, "Quick totals", sx, top, Theme.ACCENT);

        long total = VelneVex.ledger.totalRevenue();
        // 86,400,000 ms is 24 hours; the totals come from the whole ledger and ignore the filters
        // and search.
        long day = VelneVex.ledger.revenueSince(System.currentTimeMillis() - 86_400_000L);
        drawSidebarStat(g, sx, innerRight, top + 13, "All-time earned", Money.compact(total), Theme.POSITIVE);
        drawSidebarStat(g, sx, innerRight, top + 27, "Last 24 hours", Money.compact(day), Theme.TEXT);
    }

    /**
     * The value is right-aligned at its full width, and the label gets the remaining room minus 8,
     * never less than 20, and is shortened to fit.
     */
    private void drawSidebarStat(GuiGraphicsExtractor g, int left, int right, int y, String label, String value, int colour) {
        int valueWidth = font.width(value);
        int valueX = right - valueWidth;
        int labelRoom = Math.max(20, valueX - left - 8);
        g.text(font, Fmt.ellipsise(font, label, labelRoom), left, y, Theme.TEXT_DIM);
        g.text(font, value, valueX, y, colour);
    }

    private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int tx = contentX;
        int ty = 9;
        // Every tab gets the same width, computed the same way in mouseClicked so drawing and
        // hit-testing agree.
        int tabW = tabWidth();

        g.fill(contentX, ty, contentX + contentW, ty + Theme.TAB_HEIGHT, Theme.PANEL_RAISED);
        g.fill(contentX, ty + Theme.TAB_HEIGHT - 1, contentX + contentW, ty + Theme.TAB_HEIGHT, Theme.DIVIDER);

        for (Tab t : Tab.values()) {
            boolean active = t == tab;
            // Uses half-open bounds, the same test mouseClicked applies.
            boolean hovered = mouseX >= tx && mouseX < tx + tabW && mouseY >= ty && mouseY < ty + Theme.TAB_HEIGHT;
            if (active) {
                g.fill(tx, ty, tx + tabW, ty + Theme.TAB_HEIGHT, Theme.PANEL_RAISED);
                g.fill(tx, ty + Theme.TAB_HEIGHT - 2, tx + tabW, ty + Theme.TAB_HEIGHT, Theme.ACCENT);
            } else if (hovered) {
                g.fill(tx, ty, tx + tabW, ty + Theme.TAB_HEIGHT, Theme.ROW_HOVER);
            }
            // The label is shortened to the tab width minus 24 and centred, with at least a
            // 4-pixel left inset when centring would push it further left.
            String label = Fmt.ellipsise(font, t.label, Math.max(1, tabW - 24));
            g.text(font, label, tx + Math.max(4, (tabW - font.width(label)) / 2), ty + 6,
                    active ? Theme.TEXT : Theme.TEXT_DIM);
            tx += tabW;
        }
    }

    /**
     * Integer division, so leftover pixels stay blank at the right: a content width of 402 gives
     * four tabs of 100 pixels and 2 spare. The floor of 1 keeps hit-testing from using zero-width
     * tabs.
     */
    private int tabWidth() {
        return Math.max(1, contentW / Tab.values().length);
    }

    /**
     * Picks the message by tab and by whether the ledger holds any sales: the buyer hint only for
     * an empty ledger on Players, a filter hint when data exists, and a getting-started hint
     * otherwise.
     */
    private void drawEmptyState(GuiGraphicsExtractor g) {
        int cx = contentX + contentW / 2;
        boolean anyData = VelneVex.ledger.size() > 0;

        String headline;
        String[] hint;
        if (tab == Tab.PLAYERS && !anyData) {
            headline = "No buyers recorded yet";
            hint = new String[] {
                    "Sell on the Auction House and buyers will appear here.",
                    "Names come from sale messages like \"sold to Steve\".",
                    "Sales without a named buyer count under \"Unknown buyer\"."
            };
        } else {
            headline = anyData ? "Nothing matches those filters" : "No sales recorded yet";
            hint = anyData
                    ? new String[] {"Clear the search box, or re-enable a source on the left."}
                    : new String[] {
                            "Sell something and it will appear here.",
                            "Nothing is imported; the ledger starts from now.",
                            "",
                            "Sale not showing up?",
                            "Run /ledger lines to see what the server actually said."
                    };
        }

        // Every hint is wrapped to the content width so a long line never writes off either edge
        // of the panel. The block is vertically centred.
        int wrapWidth = Math.max(60, contentW - 32);
        List<String> wrapped = new ArrayList<>();
        for (String h : hint) {
            // Empty hint entries become blank spacer lines instead of being passed to the wrapper.
            if (h.isEmpty()) {
                wrapped.add("");
            } else {
                wrapped.addAll(Fmt.wrap(font, h, wrapWidth));
            }
        }

        // The block is a 16-pixel headline plus 11 per line. For example, with contentH 200 and 5
        // lines the block is 71, so cy is contentY + 64, and it never starts higher than contentY
        // + 16.
        int blockHeight = 16 + wrapped.size() * 11;
        int cy = Math.max(contentY + 16, contentY + (contentH - blockHeight) / 2);

        g.centeredText(font, headline, cx, cy, Theme.TEXT);
        int hy = cy + 16;
        for (String linetext : wrapped) {
            // Blank lines still move the next line down by 11 pixels.
            if (!linetext.isEmpty()) {
                g.centeredText(font, linetext, cx, hy, Theme.TEXT_DIM);
            }
            hy += 11;
        }
    }

    private void drawSummary(GuiGraphicsExtractor g) {
        // Clip to the content area so the breakdown never draws over the tab strip or the status bar.
        g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH);
        // The finally block turns scissoring off even if drawing throws, so later drawing is not
        // clipped.
        try {
            drawSummaryBody(g);
        } finally {
            g.disableScissor();
        }
    }

    /**
     * Lays out four titled sections of label/value cards in one or two columns.
     */
    private void drawSummaryBody(GuiGraphicsExtractor g) {
        int sx = contentX + 12;
        int innerW = Math.max(1, contentW - 24);
        int sy = contentY + 8;

        // Lifetime figures come straight from the ledger and ignore the filters.
        long total = VelneVex.ledger.totalRevenue();
        long units = VelneVex.ledger.totalUnits();
        int variants = VelneVex.ledger.variantCount();
        int sales = VelneVex.ledger.size();

        long auctionRevenue = 0;
        long sellRevenue = 0;
        long pricedProfit = 0;
        int pricedRows = 0;
        // The source split and profit come from allTimeRows, so they follow the current filters,
        // search, merging and "Priced only" setting.
        for (VariantStats s : allTimeRows) {
            auctionRevenue += s.auctionRevenue;
            sellRevenue += s.sellRevenue;
            if (s.hasCost()) {
                pricedProfit += s.profit();
                pricedRows++;
            }
        }

        long now = System.currentTimeMillis();
        // Picks the named buyer with the highest revenue, skipping blank names and "Unknown
        // buyer"; with strict >, a tie keeps the buyer met first.
        BuyerStats top = null;
        for (BuyerStats b : VelneVex.ledger.buyers()) {
            if (b.name != null && !b.name.isBlank() && !b.name.equalsIgnoreCase("Unknown buyer")
                    && (top == null || b.revenue > top.revenue)) {
                top = b;
            }
        }
        String topBuyer = top == null ? "No named buyers" : top.name;
        String priceNextStep = VelneVex.api.hasKey() ? "Open all-time" : "Set key";

        List<List<SummaryCard>> sections = List.of(
                List.of(
                        new SummaryCard("Earned", Money.compact(total), Theme.POSITIVE),
                        new SummaryCard("Sales", Money.count(sales), Theme.TEXT),
                        new SummaryCard("Units", Money.count(units), Theme.TEXT),
                        new SummaryCard("Variants", Money.count(variants), Theme.TEXT)),
                List.of(
                        new SummaryCard("Auction", Money.compact(auctionRevenue), Theme.ACCENT),
                        new SummaryCard("/sell", Money.compact(sellRevenue), Theme.TEXT_DIM),
                        new SummaryCard("Buyer", topBuyer, Theme.TEXT)),
                List.of(
                        new SummaryCard("Profit", pricedRows > 0 ? Money.compactSigned(pricedProfit) : "None",
                                pricedRows > 0 ? Theme.money(pricedProfit) : Theme.TEXT_DIM),
                        new SummaryCard("Priced", pricedRows + "/" + allTimeRows.size(), Theme.TEXT_DIM),
                        new SummaryCard("Next", priceNextStep, Theme.TEXT_FAINT)),
                List.of(
                        new SummaryCard("1 hour", Money.compact(VelneVex.ledger.revenueSince(now - 3_600_000L)), Theme.TEXT),
                        new SummaryCard("24 hours", Money.compact(VelneVex.ledger.revenueSince(now - 86_400_000L)), Theme.TEXT),
                        new SummaryCard("7 days", Money.compact(VelneVex.ledger.revenueSince(now - 604_800_000L)), Theme.TEXT)));

        int gap = 8;
        // Two columns from an inner width of 240. For example, an inner width of 300 gives
        // sections (300 - 8) / 2 = 146 wide. Each row of sections is as tall as its tallest
        // section, so the next row clears it.
        int columns = innerW >= 240 ? 2 : 1;
        int sectionW = Math.max(1, (innerW - gap * (columns - 1)) / columns);
        for (int first = 0; first < sections.size(); first += columns) {
            int rowHeight = 0;
            for (int i = first; i < Math.min(first + columns, sections.size()); i++) {
                rowHeight = Math.max(rowHeight, summarySectionHeight(sectionW, sections.get(i)));
            }
            for (int i = first; i < Math.min(first + columns, sections.size()); i++) {
                drawSummarySection(g, sx + (i - first) * (sectionW + gap), sy, sectionW,
                        sectionTitle(i), sections.get(i));
            }
            sy += rowHeight + gap;
        }
    }

    /**
     * Indexes follow the order of the sections list in drawSummaryBody, so reordering one needs
     * the same change in the other.
     */
    private String sectionTitle(int index) {
        return switch (index) {
            case 0 -> "Lifetime";
            case 1 -> "Sources";
            case 2 -> "Market";
            default -> "Recent windows";
        };
    }

    /**
     * 20 pixels of header plus the height of each card row.
     */
    private int summarySectionHeight(int width, List<SummaryCard> cards) {
        int height = 20;
        for (SummaryCard card : cards) {
            height += summaryRowHeight(width, card);
        }
        return height;
    }

    /**
     * A card takes a single 18-pixel row when both label and value fit their halves, and otherwise
     * 28 pixels with the value under the label. At width 146 the label room is 61 and the value
     * room is 61.
     */
    private int summaryRowHeight(int width, SummaryCard card) {
        int labelRoom = Math.max(20, width / 2 - 12);
        int valueRoom = Math.max(20, width - labelRoom - 24);
        // drawSummarySection repeats the same room calculation, so the height reserved here
        // matches what gets drawn.
        return font.width(card.label()) <= labelRoom && font.width(card.value()) <= valueRoom ? 18 : 28;
    }

    private void drawSummarySection(GuiGraphicsExtractor g, int x, int y, int width, String title, List<SummaryCard> cards) {
        int height = summarySectionHeight(width, cards);
        g.fill(x, y, x + width, y + height, Theme.PANEL_CARD);
        g.fill(x, y, x + width, y + 2, Theme.ACCENT);
        g.text(font, Fmt.ellipsise(font, title, Math.max(1, width - 24)), x + 12, y + 5, Theme.TEXT);

        int rowTop = y + 16;
        int labelRoom = Math.max(20, width / 2 - 12);
        int valueRoom = Math.max(20, width - labelRoom - 24);
        for (int i = 0; i < cards.size(); i++) {
            SummaryCard card = cards.get(i);
            int rowHeight = summaryRowHeight(width, card);
            int rowY = rowTop;
            // Sums the heights of earlier rows, so 18- and 28-pixel rows stack without gaps or
            // overlap.
            for (int previous = 0; previous < i; previous++) {
                rowY += summaryRowHeight(width, cards.get(previous));
            }
            // Every second row gets the alternate background.
            if ((i & 1) == 1) {
                g.fill(x + 2, rowY, x + width - 2, rowY + rowHeight, Theme.ROW_ALT);
            }
            // 18 means the one-line layout: label on the left and value right-aligned, each
            // shortened to its own room.
            if (rowHeight == 18) {
                g.text(font, Fmt.ellipsise(font, card.label(), labelRoom), x + 12, rowY + 5, Theme.TEXT_DIM);
                String value = Fmt.ellipsise(font, card.value(), valueRoom);
                g.text(font, value, x + width - 12 - font.width(value), rowY + 5, card.colour());
            } else {
                int textWidth = Math.max(1, width - 24);
                g.text(font, Fmt.ellipsise(font, card.label(), textWidth), x + 12, rowY + 3, Theme.TEXT_DIM);
                g.text(font, Fmt.ellipsise(font, card.value(), textWidth), x + 12, rowY + 14, card.colour());
            }
        }
    }

    private void drawStatusBar(GuiGraphicsExtractor g) {
        int by = height - 18;
        // A toast replaces the normal left text until its expiry time and is drawn in the warning
        // colour.
        boolean showingToast = toast != null && System.currentTimeMillis() < toastUntil;

        String left;
        if (showingToast) {
            left = toast;
        } else if (tab == Tab.ALL_TIME) {
            // Row counts reflect the filtered, merged list, not the raw ledger.
            left = allTimeRows.size() + " variants  \u00b7  sorted by " + sortKey.label()
                    + (sortDescending ? " (high to low)" : " (low to high)");
        } else if (tab == Tab.RECENT) {
            left = recentRows.size() + " recent sales";
        } else if (tab == Tab.PLAYERS) {
            left = playerRows.size() + " buyers  \u00b7  sorted by " + playerSortKey().label()
                    + (sortDescending ? " (high to low)" : " (low to high)")
                    + "  \u00b7  click a buyer for detail";
        } else {
            left = "Summary";
        }

        String right = priceStatus();
        int rightWidth = font.width(right);
        // The left text gets whatever room the price status leaves, minus 12, never below 20.
        int leftRoom = Math.max(20, contentW - rightWidth - 12);

        g.text(font, Fmt.ellipsise(font, left, leftRoom), contentX, by,
                showingToast ? Theme.WARNING : Theme.TEXT_FAINT);
        g.text(font, right, contentX + contentW - rightWidth, by, priceStatusColour());
    }

    /**
     * Checks in priority order: pricing off, no key, rejected key, lookups pending, and only then
     * up to date.
     */
    private String priceStatus() {
        if (!VelneVex.config().enableMarketPricing) {
            return "pricing off";
        }
        if (!VelneVex.api.hasKey()) {
            return "no API key (optional)";
        }
        if (VelneVex.api.keyRejected()) {
            return "API key rejected";
        }
        int pending = VelneVex.market.pending();
        if (pending > 0) {
            return "pricing " + pending + " item" + (pending == 1 ? "" : "s") + "...";
        }
        return "prices up to date";
    }

    /**
     * A missing or rejected key is shown in the warning colour even when pricing is off, because
     * this check does not look at the pricing setting.
     */
    private int priceStatusColour() {
        if (!VelneVex.api.hasKey() || VelneVex.api.keyRejected()) {
            return Theme.WARNING;
        }
        return VelneVex.market.pending() > 0 ? Theme.TEXT_DIM : Theme.TEXT_FAINT;
    }

    // ---------------------------------------------------------------------
    //  Actions
    // ---------------------------------------------------------------------

    private void exportCsv() {
        // The Players tab exports buyers; every other tab exports allTimeRows as currently
        // filtered, merged and sorted. A null path is reported as a failure.
        Path out = tab == Tab.PLAYERS
                ? VelneVex.store.exportPlayersCsv(playerRows)
                : VelneVex.store.exportAllTimeCsv(allTimeRows);
        showToast(out == null ? "Export failed, see log" : "Exported to " + out.getFileName());
    }

    private void refreshPrices() {
        // Cached prices are dropped before the forced rebuild, so pricing runs again on the
        // rebuilt rows.
        VelneVex.market.invalidate();
        refresh(true);
        showToast("Re-pricing visible rows");
    }

    private void showToast(String message) {
        toast = message;
        // The toast stays for 4 seconds.
        toastUntil = System.currentTimeMillis() + 4000;
    }

    /**
     * Selecting the current tab does nothing. Otherwise scroll and selection are reset before the
     * table gets the new tab's columns and rows.
     */
    private void setTab(Tab next) {
        if (tab == next) {
            return;
        }
        tab = next;
        lastTab = next;
        table.resetScroll();
        table.clearSelection();
        // No rebuild is needed, because refresh keeps all three lists current.
        applyTable();
    }

    // ---------------------------------------------------------------------
    //  Input
    // ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Checks in order: tabs, then table headers, then table rows, then the base widgets.
        double mx = event.x();
        double my = event.y();

        // Tabs.
        int tx = contentX;
        // Same tab strip geometry as drawTabs.
        int ty = 9;
        int tabW = tabWidth();
        for (Tab t : Tab.values()) {
            if (mx >= tx && mx < tx + tabW && my >= ty && my < ty + Theme.TAB_HEIGHT) {
                setTab(t);
                return true;
            }
            tx += tabW;
        }

        // The table owns the rest of the content area on every tab but Summary.
        if (tab != Tab.SUMMARY && table.isInside(mx, my)) {
            SortKey clicked = table.clickedHeader(mx, my);
            if (clicked != null) {
                // Clicking the active column flips direction; another column starts in its default direction.
                if (clicked == sortKey) {
                    sortDescending = !sortDescending;
                } else {
                    sortKey = clicked;
                    sortDescending = clicked.defaultDescending();
                }
                // Saved on every sort change so init restores it the next time the screen opens.
                Config cfg = VelneVex.config();
                cfg.sortKey = sortKey.name();
                cfg.sortDescending = sortDescending;
                VelneVex.saveConfig();
                // Forced, because the sort is not part of refresh's change check.
                refresh(true);
                return true;
            }

            int row = table.clickedRow(mx, my);
            if (row >= 0) {
                // Clicking a buyer opens their detail screen.
                if (tab == Tab.PLAYERS && row < playerRows.size()) {
                    BuyerStats s = playerRows.get(row);
                    Minecraft.getInstance().setScreenAndShow(new PlayerDetailScreen(s.name, this));
                    return true;
                }
                table.select(row);
                return true;
            }
        }

        // Clicks outside the table, or on empty table space, go to the search box, checkboxes and
        // buttons.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The base screen only gets the scroll when the table did not handle it.
        if (tab != Tab.SUMMARY && table.isInside(mouseX, mouseY) && table.scrollBy(vertical)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While typing in the search box, the shortcut keys must not hijack letters.
        if (search != null && search.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            return super.keyPressed(event);
        }

        switch (event.key()) {
            case GLFW.GLFW_KEY_F -> {
                // Only Ctrl+F focuses the search; a plain F falls through to the base handler.
                if (event.hasControlDown() && search != null) {
                    setFocused(search);
                    search.setFocused(true);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_TAB -> {
                Tab[] tabs = Tab.values();
                // Wraps from the last tab back to the first, so Summary is followed by Recent.
                setTab(tabs[(tab.ordinal() + 1) % tabs.length]);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                table.page(-1);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                table.page(1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                table.scrollToTop();
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                table.scrollToBottom();
                return true;
            }
            default -> {
            }
        }
        return super.keyPressed(event);
    }

    // The game keeps running while the ledger is open.
    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }
}
