/*
 * Shows one buyer's purchases from the shared ledger in a filterable, scrollable table with a
 * totals line and a footer. Rows are rebuilt by refresh, which runs from init, from every
 * keystroke in the search box and at the start of every frame, but only does work when the
 * ledger's dirty stamp or the trimmed, lower-cased query has changed. applyTable then recomputes
 * the columns to fit the current width and hands TableView a row count plus detailRow as its row
 * supplier. detailRow reads the columns chosen last, so columns must be set before any row is
 * built. Mouse, scroll and key events go to the table first and fall back to the default screen
 * handling.
 */
package net.velnevex.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velnevex.client.VelneVex;
import net.velnevex.client.core.Money;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.mc.ItemVariants;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Every purchase recorded from one buyer, newest first.
 *
 * <p>The list can be filtered by typing in the box above it, rows can be
 * selected (click again to clear) and scrolled. Back returns to the parent
 * screen.</p>
 */
public class PlayerDetailScreen extends Screen {

    private final String buyerName;
    private final Screen parent;

    private TableView table;
    private EditBox search;

    private int contentX, contentY, contentW, contentH, titleY;

    /**
     * Filtered sales in the order the ledger returns them; detailRow, the totals and the
     * empty-state check all read this same list.
     */
    private final List<SaleRecord> rows = new ArrayList<>();
    private List<TableView.Column> currentColumns = List.of();
    /**
     * Ledger stamp and query from the last rebuild. A fresh screen starts at -1 and "", and init
     * forces the first rebuild anyway.
     */
    private long lastStamp = -1;
    private String lastQuery = "";

    public PlayerDetailScreen(String buyerName, Screen parent) {
        super(Component.literal("Purchases by " + buyerName));
        this.buyerName = buyerName;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Init runs again whenever the screen is resized, so every layout value and the table
        // itself are rebuilt from the current width and height.
        int pad = Theme.GAP_M;
        int headerY = pad;
        int backW = 60;

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> goBack())
                .bounds(pad, headerY, backW, 20).build());

        int searchX = pad + backW + Theme.GAP_M;
        search = new EditBox(font, searchX, headerY + 2,
                width - pad * 2 - backW - Theme.GAP_M, 16, Component.literal("Search items"));
        search.setHint(Component.literal("filter this buyer's items"));
        search.setMaxLength(64);
        search.setResponder(v -> refresh(false));
        addRenderableWidget(search);

        // The title block sits 8 px below the 20 px button row, and the table starts 22 + 4 px
        // below that, leaving room for the name and summary lines drawn at titleY and titleY + 11.
        titleY = headerY + 20 + Theme.GAP_M;
        contentX = pad;
        contentY = titleY + 22 + Theme.GAP_S;
        contentW = width - pad * 2;
        // Floored at 0 so a very short window gives an empty table body rather than a negative
        // height.
        contentH = Math.max(0, height - contentY - pad - Theme.FOOTER_HEIGHT - Theme.GAP_S);

        table = new TableView(font);
        table.setBounds(contentX, contentY, contentW, contentH);
        // Forced because the new table is empty even when the ledger stamp and the query still
        // match the values from before a resize.
        refresh(true);
    }

    private void goBack() {
        // onClose and Escape both come here, so every way of closing this screen returns to the
        // screen it was opened from.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        goBack();
    }

    private void refresh(boolean force) {
        // The null check gives an empty query if this runs before the search box exists; trimming
        // and lower-casing make "  Diamond" and "diamond" count as the same filter.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        long stamp = VelneVex.ledger.dirtyStamp();
        // Runs every frame, so without this early return the list and table would be rebuilt 60 or
        // more times a second.
        if (!force && stamp == lastStamp && query.equals(lastQuery)) return;
        lastStamp = stamp;
        lastQuery = query;

        rows.clear();
        for (SaleRecord r : VelneVex.ledger.salesForBuyer(buyerName)) {
            if (!matches(r, query)) continue;
            rows.add(r);
        }
        applyTable();
    }

    private boolean matches(SaleRecord r, String query) {
        // An empty query keeps every sale. Otherwise a case-insensitive substring of the buyer,
        // the display name, the variant key or the enchantment suffix is enough to keep it.
        if (query.isEmpty()) return true;
        if (r.buyer != null && r.buyer.toLowerCase(Locale.ROOT).contains(query)) return true;
        if (ItemVariants.displayName(r.variant).toLowerCase(Locale.ROOT).contains(query)) return true;
        if (r.variant.key().toLowerCase(Locale.ROOT).contains(query)) return true;
        return r.variant.enchantSuffix().toLowerCase(Locale.ROOT).contains(query);
    }

    private void applyTable() {
        // Re-set bounds so the scroll offset is clamped again.
        table.setBounds(contentX, contentY, contentW, contentH);
        currentColumns = detailColumns();
        table.setColumns(currentColumns);
        table.setData(rows.size(), this::detailRow);
    }

    /**
     * Columns for the detail view. When space runs short, "When", "Each" and
     * then "Qty" are dropped so the item column keeps at least its minimum width.
     */
    private List<TableView.Column> detailColumns() {
        record Candidate(String label, int width, String help) {}

        List<Candidate> displayOrder = List.of(
                new Candidate("Qty", 44, "Units in this sale"),
                new Candidate("Paid", 68, "Total money received for this sale"),
                new Candidate("Each", 68, "Money received per unit"),
                new Candidate("When", 62, "Time since the sale"));
        List<Candidate> dropOrder = List.of(
                new Candidate("When", 62, "Time since the sale"),
                new Candidate("Each", 68, "Money received per unit"),
                new Candidate("Qty", 44, "Units in this sale"));

        int available = contentW - Theme.GAP_S - Theme.SCROLLBAR_WIDTH;
        int minName = 88;
        List<Candidate> kept = new ArrayList<>(displayOrder);
        int used = kept.stream().mapToInt(Candidate::width).sum();
        for (Candidate drop : dropOrder) {
            // With the four extras totalling 242 px, the item column gets its 88 px only once
            // available reaches 330, that is contentW 338. For contentW 300, available is 292 and
            // 50 px are left, so "When" goes: 180 used, 112 left, loop stops, and Item is 112 px
            // wide. "Paid" is not in the drop list, so it always stays, and Item never goes below
            // 88 px even if the columns then overrun the table.
            if (available - used >= minName) break;
            // The drop candidates are separate instances, so remove only finds them through the
            // value equality that records give; it returns true once per label.
            if (kept.remove(drop)) used -= drop.width();
        }
        int nameWidth = Math.max(minName, available - used);

        List<TableView.Column> columns = new ArrayList<>();
        // Columns carry no sort key, so headers never show a sort arrow or "Click to sort"; every
        // extra column is right-aligned.
        columns.add(TableView.Column.text("Item", nameWidth, null, null));
        for (Candidate c : kept) {
            columns.add(TableView.Column.number(c.label(), c.width(), null, c.help()));
        }
        return columns;
    }

    private TableView.Row detailRow(int index) {
        SaleRecord r = rows.get(index);
        TableView.Row row = new TableView.Row();
        row.source = r;
        row.icon = ItemVariants.toDisplayStack(r.variant);
        row.primary = ItemVariants.displayName(r.variant);
        row.secondary = r.variant.enchantSuffix();

        // Cell i belongs to column i + 1 because column 0 is the item. Switching on the label lets
        // the cells follow whichever columns survived dropping.
        int n = Math.max(0, currentColumns.size() - 1);
        row.cells = new String[n];
        row.cellColours = new int[n];
        for (int i = 0; i < n; i++) {
            String label = currentColumns.get(i + 1).label();
            switch (label) {
                case "Qty" -> {
                    row.cells[i] = Money.count(r.quantity);
                    row.cellColours[i] = Theme.TEXT;
                }
                case "Paid" -> {
                    row.cells[i] = Money.compact(r.revenue);
                    row.cellColours[i] = Theme.POSITIVE;
                }
                case "Each" -> {
                    row.cells[i] = Money.compact(r.revenuePerUnit());
                    row.cellColours[i] = Theme.TEXT_DIM;
                }
                case "When" -> {
                    row.cells[i] = Fmt.relative(r.time);
                    row.cellColours[i] = Theme.TEXT_FAINT;
                }
                default -> {
                    row.cells[i] = "";
                    row.cellColours[i] = Theme.TEXT_DIM;
                }
            }
        }

        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(ItemVariants.displayName(r.variant)).withStyle(ChatFormatting.WHITE));
        // Sales recorded without enchantment data are marked unknown first, so they never read as
        // "No enchantments".
        if (r.variant.enchantsUnknown) {
            tip.add(Component.literal("Enchantments: unknown (recorded from chat only)")
                    .withStyle(ChatFormatting.GRAY));
        } else if (!r.variant.enchantSuffix().isEmpty()) {
            tip.add(Component.literal("Enchantments: " + r.variant.enchantSuffix())
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tip.add(Component.literal("No enchantments").withStyle(ChatFormatting.GRAY));
        }
        tip.add(Component.literal(" "));
        tip.add(line("Sold via", r.source.label()));
        tip.add(line("Quantity", Money.count(r.quantity)));
        tip.add(line("Paid total", Money.exact(r.revenue)));
        tip.add(line("Paid per unit", Money.exact(r.revenuePerUnit())));
        tip.add(line("When", Fmt.absolute(r.time)));
        if (r.origin != null) {
            tip.add(Component.literal("Source: " + r.origin).withStyle(ChatFormatting.DARK_GRAY));
        }
        row.tooltip = tip;
        return row;
    }

    private static Component line(String label, String value) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, Theme.SCRIM);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Refreshing before drawing picks up new ledger entries while the screen stays open.
        refresh(false);

        drawPanel(g, contentX, Theme.GAP_M, contentW, height - Theme.GAP_M * 2);
        super.extractRenderState(g, mouseX, mouseY, partial);

        int tx = contentX + Theme.GAP_S;
        int ty = titleY;
        g.text(font, Fmt.ellipsise(font, buyerName, contentW - Theme.GAP_M), tx, ty, Theme.TEXT);
        // Totals cover only the filtered rows, so the summary line changes with the search text.
        long totalQty = 0, totalPaid = 0;
        for (SaleRecord r : rows) {
            totalQty += r.quantity;
            totalPaid += r.revenue;
        }
        String sub = rows.size() + (rows.size() == 1 ? " buy" : " buys")
                + " · " + Money.count(totalQty) + " items · " + Money.compact(totalPaid) + " total";
        g.text(font, Fmt.ellipsise(font, sub, contentW - Theme.GAP_M), tx, ty + 11, Theme.TEXT_DIM);

        if (rows.isEmpty()) {
            int cx = contentX + contentW / 2;
            // Centred in the table area but at least 16 px below its top, so a very short table
            // still shows the message inside the panel.
            int cy = contentY + Math.max(Theme.GAP_XL, contentH / 2 - 10);
            g.centeredText(font, "No purchases match", cx, cy, Theme.TEXT);
            g.centeredText(font, "Clear the filter above.", cx, cy + 11, Theme.TEXT_DIM);
        } else {
            table.render(g, mouseX, mouseY);
        }

        int by = height - Theme.GAP_M - Theme.FOOTER_HEIGHT + 4;
        String left = rows.size() + (rows.size() == 1 ? " purchase" : " purchases")
                + " by " + buyerName + " · newest first";
        String right = VelneVex.ledger.size() + " sales tracked";
        int rightWidth = font.width(right);
        // The left text is cut to fit beside the right-aligned count, with at least 20 px kept for
        // it however wide the count is.
        int leftRoom = Math.max(Theme.GAP_XL + Theme.GAP_S, contentW - rightWidth - Theme.GAP_L);
        g.text(font, Fmt.ellipsise(font, left, leftRoom), contentX, by, Theme.TEXT_FAINT);
        g.text(font, right, contentX + contentW - rightWidth, by, Theme.TEXT_FAINT);

        // A column help tooltip takes precedence over a row tooltip. Rows are only asked when the
        // table was drawn this frame, because hover state comes from its last render.
        List<Component> tip = table == null ? null : table.headerTooltip(mouseX, mouseY);
        if (tip == null && !rows.isEmpty()) tip = table.hoveredTooltip();
        if (tip != null) g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    private void drawPanel(GuiGraphicsExtractor g, int px, int py, int pw, int ph) {
        g.fill(px, py, px + pw, py + ph, Theme.PANEL);
        g.fill(px, py, px + pw, py + 1, Theme.BORDER_STRONG);
        g.fill(px, py + ph - 1, px + pw, py + ph, Theme.BORDER);
        g.fill(px, py, px + 1, py + ph, Theme.BORDER);
        g.fill(px + pw - 1, py, px + pw, py + ph, Theme.BORDER);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click on a table row selects it, or clears it if it was already selected, and consumes
        // the event; any other click, such as on Back or the search box, goes to the default
        // handling.
        if (table != null && table.isInside(event.x(), event.y())) {
            int row = table.clickedRow(event.x(), event.y());
            if (row >= 0) {
                table.select(row);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (table != null && table.isInside(mouseX, mouseY)) {
            // When the table is already at its top or bottom, the scroll goes on to the default
            // handling.
            if (table.scrollBy(vertical)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    // While the search box has focus, every key except Escape goes to it.
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is excluded so it closes the screen even while the search box has focus.
        if (search != null && search.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            return super.keyPressed(event);
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            goBack();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind this screen in single-player.
        return false;
    }
}
