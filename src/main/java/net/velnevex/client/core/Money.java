package net.velnevex.client.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsing and formatting of in-game money amounts. */
public final class Money {

    /**
     * Optional "$", digits (commas only between groups of three), optional decimals, optional
     * k/m/b/t suffix with an optional space before it.
     */
    private static final Pattern AMOUNT =
            Pattern.compile("\\$?(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?\\s*([kmbtKMBT])?");

    private static final String[] UNITS = {"", "K", "M", "B", "T"};

    private Money() {}

    /**
     * Reads an amount such as "1,000", "1.5m", "2 k", "$1.4m" or "12.5K".
     *
     * @return whole money (fractions dropped), or {@link Long#MIN_VALUE} when the text is not an
     *         amount or does not fit a long
     */
    public static long parseStrict(String text) {
        if (text == null) return Long.MIN_VALUE;
        Matcher m = AMOUNT.matcher(text.trim());
        if (!m.matches()) return Long.MIN_VALUE;
        String number = m.group(1).replace(",", "") + (m.group(2) == null ? "" : m.group(2));
        BigDecimal value = new BigDecimal(number);
        if (m.group(3) != null) {
            int power = "kmbt".indexOf(Character.toLowerCase(m.group(3).charAt(0))) + 1;
            value = value.movePointRight(3 * power);
        }
        try {
            return value.setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException e) {
            return Long.MIN_VALUE;
        }
    }

    /** "$1,234,567". */
    public static String exact(long amount) {
        return withDollar(count(amount));
    }

    /** "$950", "$1.5K", "$2M": one decimal at most, a trailing ".0" dropped. */
    public static String compact(long amount) {
        BigDecimal value = BigDecimal.valueOf(amount).abs();
        int unit = 0;
        // Move up a unit while the rounded figure would read 1000 or more, so 999,960 is "$1M".
        while (unit < UNITS.length - 1
                && value.setScale(1, RoundingMode.HALF_UP).compareTo(BigDecimal.valueOf(1000)) >= 0) {
            value = value.movePointLeft(3);
            unit++;
        }
        String digits = value.setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
        return (amount < 0 ? "-$" : "$") + digits + UNITS[unit];
    }

    /** Like {@link #compact} but with a "+" on gains: "+$1.5K", "-$300". */
    public static String compactSigned(long amount) {
        return amount > 0 ? "+" + compact(amount) : compact(amount);
    }

    /** "1,234". */
    public static String count(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    private static String withDollar(String grouped) {
        return grouped.startsWith("-") ? "-$" + grouped.substring(1) : "$" + grouped;
    }
}
