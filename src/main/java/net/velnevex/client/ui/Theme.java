package net.velnevex.client.ui;

/**
 * Colours, metrics and numeric conventions for the ledger screens.
 *
 * <p>Every colour here is an {@code 0xAARRGGBB} int because that is what
 * {@code GuiGraphicsExtractor.fill} and {@code text} take.</p>
 */
public final class Theme {

    private Theme() {}

    // --- Surfaces ---------------------------------------------------------

    public static final int SCRIM = 0xC8060608;
    /**
     * Colours are 0xAARRGGBB; panel alpha 0xF0 lets a little of the scrim show through.
     */
    public static final int PANEL = 0xF01A1A20;
    public static final int PANEL_RAISED = 0xF0242430;
    public static final int PANEL_CARD = 0xE61F2029;
    public static final int DIVIDER = 0xFF30313E;

    /** Zebra stripe for odd rows. */
    public static final int ROW_ALT = 0x18FFFFFF;
    public static final int ROW_HOVER = 0x30FFFFFF;
    public static final int ROW_SELECTED = 0x4055B0FF;

    public static final int BORDER = 0xFF3A3A48;
    public static final int BORDER_STRONG = 0xFF5A5A70;
    public static final int ACCENT = 0xFF00A6FF;

    // --- Text -------------------------------------------------------------

    public static final int TEXT = 0xFFECECF2;
    public static final int TEXT_DIM = 0xFFA8A8B8;
    public static final int TEXT_FAINT = 0xFF7A7A8A;
    public static final int TEXT_ON_ACCENT = 0xFF07131C;

    // --- Money and status ---------------------------------------------------

    public static final int POSITIVE = 0xFF57D98A;
    public static final int NEGATIVE = 0xFFFF6B6B;
    public static final int WARNING = 0xFFFFC65C;

    /** Green for positive amounts, red for negative, dim for zero. */
    public static int money(long value) {
        // Zero is neither gain nor loss, so it gets the dim text colour.
        if (value > 0) return POSITIVE;
        if (value < 0) return NEGATIVE;
        return TEXT_DIM;
    }

    // --- Spacing scale --------------------------------------------------------

    public static final int GAP_XS = 2;
    public static final int GAP_S = 4;
    public static final int GAP_M = 8;
    public static final int GAP_L = 12;
    public static final int GAP_XL = 16;

    // --- Metrics --------------------------------------------------------------

    public static final int SIDEBAR_WIDTH = 168;
    /**
     * TableView fits a 16 px icon at +4 and two text lines at +3 and +14 into this height.
     */
    public static final int ROW_HEIGHT = 24;
    public static final int HEADER_HEIGHT = 20;
    public static final int TAB_HEIGHT = 20;
    public static final int FOOTER_HEIGHT = 14;
    public static final int CARD_HEIGHT = 32;
    /**
     * Row fills and hover stop this far from the table's right edge, leaving the strip to the
     * scrollbar.
     */
    public static final int SCROLLBAR_WIDTH = 4;

    /** Brighter border for a focused input. */
    public static int borderFor(boolean focused) {
        return focused ? BORDER_STRONG : BORDER;
    }
}
