/*
 * Draws a scrollable, row-virtualised table whose rows are built on demand by a caller-supplied
 * RowSupplier, only for indices that are on screen. The caller sets columns, data (a row count and
 * supplier) and bounds; scroll is a pixel offset re-clamped to 0 through maxScroll whenever data
 * or bounds change or scrolling happens. render draws the header, the visible rows inside a
 * scissor rectangle and a scrollbar, and records the hovered row index that hoveredTooltip later
 * reads, so it has to run before that query in a frame. Hit tests for header help, header clicks
 * and row clicks use the same geometry as drawing. The sort key is only displayed here; callers
 * read clickedHeader and decide what to do.
 */
package net.velnevex.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.velnevex.client.core.SortKey;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A scrollable table: fixed columns, one icon, two text lines and a
 * virtualised body.
 *
 * <p>Rows are produced on demand by a {@link RowSupplier}, only for the ones
 * on screen.</p>
 */
public final class TableView {

    /**
     * A null sortKey marks a column as not sortable: it gets no hover highlight, no sort arrow and
     * no "Click to sort" line. A null help means no header tooltip for that column.
     */
    public record Column(String label, int width, boolean rightAlign, SortKey sortKey, String help) {
        public static Column text(String label, int width, SortKey key, String help) {
            return new Column(label, width, false, key, help);
        }

        public static Column number(String label, int width, SortKey key, String help) {
            return new Column(label, width, true, key, help);
        }
    }

    public static final class Row {
        public ItemStack icon = ItemStack.EMPTY;
        public String primary = "";
        public String secondary = "";
        /** Values for every column after the first, left to right. */
        public String[] cells = new String[0];
        /** One colour per cell, or 0 to use the default text colour. */
        public int[] cellColours = new int[0];
        public List<Component> tooltip = List.of();
        /**
         * Caller-owned reference to the object the row was built from; the table never reads it.
         */
        public Object source;
    }

    public interface RowSupplier {
        Row get(int index);
    }

    private final Font font;

    private List<Column> columns = List.of();
    private int rowCount;
    /**
     * Default supplier returns a blank row, so rendering before setData is called draws nothing
     * broken.
     */
    private RowSupplier supplier = i -> new Row();

    private int x, y, width, height;
    /**
     * Pixel offset of the body, not a row index; rows can be partly scrolled out of view.
     */
    private int scroll;
    private int hoveredIndex = -1;
    /**
     * Index-based, so it stays on the same position, not the same record, after setData replaces
     * the rows.
     */
    private int selectedIndex = -1;

    private SortKey sortKey;
    private boolean sortDescending = true;

    public TableView(Font font) {
        this.font = font;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void setData(int rowCount, RowSupplier supplier) {
        this.rowCount = rowCount;
        this.supplier = supplier;
        clampScroll();
    }

    public void setSort(SortKey key, boolean descending) {
        this.sortKey = key;
        this.sortDescending = descending;
    }

    public SortKey sortKey() { return sortKey; }
    public boolean sortDescending() { return sortDescending; }
    public int selectedIndex() { return selectedIndex; }
    public void clearSelection() { selectedIndex = -1; }
    public void resetScroll() { scroll = 0; }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        clampScroll();
    }

    private int bodyTop() { return y + Theme.HEADER_HEIGHT; }
    private int bodyHeight() { return Math.max(0, height - Theme.HEADER_HEIGHT); }
    /**
     * At least 1 so the row range and paging still work when the body is shorter than a row.
     */
    private int visibleRows() { return Math.max(1, bodyHeight() / Theme.ROW_HEIGHT); }
    /**
     * With 10 rows of 24 px and a 110 px body, the content is 240 px and scroll can reach 130 px.
     */
    private int maxScroll() { return Math.max(0, rowCount * Theme.ROW_HEIGHT - bodyHeight()); }

    private void clampScroll() {
        scroll = Math.clamp(scroll, 0, maxScroll());
    }

    public int firstVisibleRow() { return scroll / Theme.ROW_HEIGHT; }
    /**
     * Two past the fully fitting rows, to include a partly shown bottom row even when the top row
     * is cut too. With a 110 px body, 4 rows fit, so rows 0 to 5 are drawn; scrolled by 14 px,
     * row 5 shows in the last 4 px.
     */
    public int lastVisibleRow() { return Math.min(rowCount - 1, firstVisibleRow() + visibleRows() + 1); }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        renderHeader(g, mouseX, mouseY);

        int top = bodyTop();
        int bottom = y + height;
        // Reset each frame so a row the cursor left, or a table with no rows, reports no hover.
        hoveredIndex = -1;
        if (rowCount == 0) return;

        // The scissor clips rows partly above or below the body so they don't draw over the header
        // or past the table.
        g.enableScissor(x, top, x + width, bottom);
        int first = firstVisibleRow();
        int last = Math.min(rowCount - 1, first + visibleRows() + 1);
        for (int i = first; i <= last; i++) {
            int rowY = top + i * Theme.ROW_HEIGHT - scroll;
            if (rowY + Theme.ROW_HEIGHT < top || rowY > bottom) continue;
            // The scrollbar strip and the clipped parts of a partly visible row don't count as
            // hovering it.
            boolean hovered = mouseX >= x && mouseX < x + width - Theme.SCROLLBAR_WIDTH
                    && mouseY >= Math.max(rowY, top) && mouseY < Math.min(rowY + Theme.ROW_HEIGHT, bottom);
            if (hovered) hoveredIndex = i;
            renderRow(g, supplier.get(i), i, rowY, hovered);
        }
        g.disableScissor();

        renderScrollbar(g);
    }

    private void renderHeader(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + Theme.HEADER_HEIGHT, Theme.PANEL_RAISED);
        g.fill(x, y + Theme.HEADER_HEIGHT - 1, x + width, y + Theme.HEADER_HEIGHT, Theme.BORDER);

        int cx = x + Theme.GAP_S;
        // With a 20 px header, (20 - 8) / 2 puts the label top 6 px down.
        int textY = y + (Theme.HEADER_HEIGHT - 8) / 2;
        for (Column col : columns) {
            boolean active = col.sortKey() != null && col.sortKey() == sortKey;
            boolean hovered = col.sortKey() != null
                    && mouseX >= cx && mouseX < cx + col.width()
                    && mouseY >= y && mouseY < y + Theme.HEADER_HEIGHT;
            String label = col.label();
            // The arrow is added before fitting, so a narrow column may cut it off with the
            // ellipsis.
            if (active) label += sortDescending ? " ▼" : " ▲";
            int colour = active ? Theme.ACCENT : (hovered ? Theme.TEXT : Theme.TEXT_DIM);
            String fitted = Fmt.ellipsise(font, label, col.width() - Theme.GAP_S);
            if (col.rightAlign()) {
                g.text(font, fitted, cx + col.width() - font.width(fitted) - Theme.GAP_S, textY, colour);
            } else {
                g.text(font, fitted, cx, textY, colour);
            }
            cx += col.width();
        }
    }

    private void renderRow(GuiGraphicsExtractor g, Row row, int index, int rowY, boolean hovered) {
        int right = x + width - Theme.SCROLLBAR_WIDTH;
        // Selection wins over hover and hover over the zebra stripe; even rows without either get
        // no fill.
        if (index == selectedIndex) {
            g.fill(x, rowY, right, rowY + Theme.ROW_HEIGHT, Theme.ROW_SELECTED);
            g.fill(x, rowY, x + 2, rowY + Theme.ROW_HEIGHT, Theme.ACCENT);
        } else if (hovered) {
            g.fill(x, rowY, right, rowY + Theme.ROW_HEIGHT, Theme.ROW_HOVER);
        } else if ((index & 1) == 1) {
            g.fill(x, rowY, right, rowY + Theme.ROW_HEIGHT, Theme.ROW_ALT);
        }
        g.fill(x, rowY + Theme.ROW_HEIGHT - 1, right, rowY + Theme.ROW_HEIGHT, Theme.DIVIDER);

        int cx = x + Theme.GAP_S;
        int textY = rowY + 8;

        // Item column: icon + two lines.
        if (!columns.isEmpty()) {
            Column first = columns.getFirst();
            int labelX = cx;
            if (!row.icon.isEmpty()) {
                g.item(row.icon, cx, rowY + 4);
                // Labels move right by the 16 px item icon plus 4 px when an icon is present.
                labelX += 20;
            }
            int room = first.width() - (labelX - cx) - Theme.GAP_S;
            if (row.secondary.isEmpty()) {
                g.text(font, Fmt.ellipsise(font, row.primary, room), labelX, textY, Theme.TEXT);
            } else {
                // Put both texts on one line when the secondary still has room,
                // otherwise stack them.
                int inlineUsed = font.width(row.primary) + Theme.GAP_S;
                int leftover = room - inlineUsed;
                // Example: room 120 and a primary 50 px wide give inlineUsed 54 and leftover 66,
                // so both texts share one line; a primary 90 px wide leaves 26, so the texts stack
                // at rowY + 3 and rowY + 14.
                if (leftover >= 40) {
                    g.text(font, row.primary, labelX, textY, Theme.TEXT);
                    g.text(font, Fmt.ellipsise(font, row.secondary, leftover),
                            labelX + inlineUsed, textY, Theme.TEXT_FAINT);
                } else {
                    g.text(font, Fmt.ellipsise(font, row.primary, room), labelX, rowY + 3, Theme.TEXT);
                    g.text(font, Fmt.ellipsise(font, row.secondary, room), labelX, rowY + 14, Theme.TEXT_FAINT);
                }
            }
            cx += first.width();
        }

        for (int c = 1; c < columns.size(); c++) {
            Column col = columns.get(c);
            // A missing or null cell shows a dash, and a missing or 0 colour falls back to TEXT,
            // so short arrays never throw.
            String value = c - 1 < row.cells.length ? row.cells[c - 1] : null;
            if (value == null) value = "—";
            int colour = c - 1 < row.cellColours.length && row.cellColours[c - 1] != 0
                    ? row.cellColours[c - 1] : Theme.TEXT;
            String fitted = Fmt.ellipsise(font, value, col.width() - Theme.GAP_S);
            if (col.rightAlign()) {
                g.text(font, fitted, cx + col.width() - font.width(fitted) - Theme.GAP_S, textY, colour);
            } else {
                g.text(font, fitted, cx, textY, colour);
            }
            cx += col.width();
        }
    }

    private void renderScrollbar(GuiGraphicsExtractor g) {
        int max = maxScroll();
        // No scrollbar is drawn when all rows fit.
        if (max <= 0) return;
        int trackTop = bodyTop();
        int trackHeight = bodyHeight();
        int barX = x + width - Theme.SCROLLBAR_WIDTH;
        g.fill(barX, trackTop, barX + Theme.SCROLLBAR_WIDTH, trackTop + trackHeight, 0x40000000);
        // The thumb is scaled by the visible share of the content with a 16 px minimum: a 110 px
        // track over 240 px of rows gives 110 * 110 / 240 = 50 px. Scroll 65 of 130 then puts the
        // thumb 30 px down the track.
        int thumbHeight = Math.max(16, trackHeight * trackHeight / (rowCount * Theme.ROW_HEIGHT));
        int thumbY = trackTop + (trackHeight - thumbHeight) * scroll / max;
        g.fill(barX, thumbY, barX + Theme.SCROLLBAR_WIDTH, thumbY + thumbHeight, Theme.BORDER_STRONG);
    }

    // --- interaction ----------------------------------------------------

    public List<Component> hoveredTooltip() {
        if (hoveredIndex < 0 || hoveredIndex >= rowCount) return null;
        // Builds the hovered row again through the supplier only to read its tooltip; an empty
        // list is turned into null, meaning nothing to show.
        List<Component> tip = supplier.get(hoveredIndex).tooltip;
        return tip == null || tip.isEmpty() ? null : tip;
    }

    public List<Component> headerTooltip(int mouseX, int mouseY) {
        if (mouseY < y || mouseY >= y + Theme.HEADER_HEIGHT) return null;
        // Starts at the same 4 px offset as renderHeader so the hit areas line up with the drawn
        // labels.
        int cx = x + Theme.GAP_S;
        for (Column col : columns) {
            if (mouseX >= cx && mouseX < cx + col.width()) {
                // The first column under the cursor decides; a column without help yields no
                // tooltip even if later columns have one.
                if (col.help() == null) return null;
                List<Component> out = new ArrayList<>();
                out.add(Component.literal(col.label()));
                out.add(Component.literal(col.help()));
                if (col.sortKey() != null) out.add(Component.literal("Click to sort"));
                return out;
            }
            cx += col.width();
        }
        return null;
    }

    public SortKey clickedHeader(double mouseX, double mouseY) {
        if (mouseY < y || mouseY >= y + Theme.HEADER_HEIGHT) return null;
        int cx = x + Theme.GAP_S;
        for (Column col : columns) {
            if (mouseX >= cx && mouseX < cx + col.width()) return col.sortKey();
            cx += col.width();
        }
        return null;
    }

    /** Index of the row under the cursor, or -1. */
    public int clickedRow(double mouseX, double mouseY) {
        if (mouseY < bodyTop() || mouseY >= y + height) return -1;
        if (mouseX < x || mouseX >= x + width) return -1;
        // Example: bodyTop 100, mouseY 150 and scroll 30 give (50 + 30) / 24 = row 3. Clicks below
        // the last row return -1, and the scrollbar strip counts as part of the row.
        int index = (int) ((mouseY - bodyTop() + scroll) / Theme.ROW_HEIGHT);
        return index >= 0 && index < rowCount ? index : -1;
    }

    public void select(int index) {
        // Selecting the already-selected index clears the selection.
        selectedIndex = selectedIndex == index ? -1 : index;
    }

    public boolean scrollBy(double amount) {
        int before = scroll;
        // One notch moves three rows (72 px); a positive amount, the wheel turned up, moves
        // towards the top.
        scroll -= (int) (amount * Theme.ROW_HEIGHT * 3);
        clampScroll();
        // Reporting no change at either end lets the caller pass the scroll on.
        return scroll != before;
    }

    public void page(int direction) {
        // Moves by one body height in the sign of direction, then clamps at either end.
        scroll += direction * bodyHeight();
        clampScroll();
    }

    public void scrollToTop() { scroll = 0; }
    /**
     * These set scroll directly without clamping; maxScroll is already in range, and 0 always is.
     */
    public void scrollToBottom() { scroll = maxScroll(); }

    public boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
