package net.velnevex.client.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An item's identity: the item id plus everything that makes two stacks of it sell differently
 * (enchantments, custom name, armour trim, potion, container contents).
 *
 * <p>Gson writes it inside history lines and snapshots, so the cached keys are {@code transient}
 * and {@link #seal()} must run after the fields are set or after Gson has loaded one.
 */
public final class ItemVariant {

    public String itemId;
    /** Enchantment id to level. Null and empty both mean "no enchantments". */
    public Map<String, Integer> enchants;
    /** True when the sale named the item but could not show its enchantments (chat text only). */
    public boolean enchantsUnknown;
    public String customName;
    /** "material/pattern". */
    public String trim;
    public String potion;
    /** Hash of the merged contents of a container item. */
    public String contentsKey;
    /** Readable contents, e.g. "64x diamond"; shown only, not part of the key. */
    public List<String> contentsSummary;

    // Not serialised: rebuilt by seal() from the fields above.
    private transient String key;
    private transient String baseKey;

    public ItemVariant() {}

    public static ItemVariant of(String itemId) {
        ItemVariant v = new ItemVariant();
        v.itemId = itemId;
        return v;
    }

    /** Computes and caches both keys; call again after any field changes. */
    public void seal() {
        key = buildKey(true);
        baseKey = buildKey(false);
    }

    /**
     * The full identity. A plain variant's key is the bare item id, so market prices stored under
     * a plain key can be looked up by item id.
     */
    public String key() {
        // An unsealed variant still answers, it just isn't cached.
        return key != null ? key : buildKey(true);
    }

    /** The key without the enchantment part or the unknown-enchantment marker. */
    public String baseKey() {
        return baseKey != null ? baseKey : buildKey(false);
    }

    private String buildKey(boolean withEnchants) {
        StringBuilder sb = new StringBuilder(String.valueOf(itemId));
        if (withEnchants) {
            if (enchants != null && !enchants.isEmpty()) {
                // Sorted by id so the same set always gives the same key.
                StringBuilder part = new StringBuilder();
                for (Map.Entry<String, Integer> e : new TreeMap<>(enchants).entrySet()) {
                    if (!part.isEmpty()) part.append(',');
                    part.append(e.getKey()).append('=').append(e.getValue());
                }
                sb.append("|ench:").append(part);
            }
            // Its own marker, so a chat-only sale never merges with a known plain one.
            if (enchantsUnknown) sb.append("|ench:?");
        }
        appendPart(sb, "name", customName);
        appendPart(sb, "trim", trim);
        appendPart(sb, "potion", potion);
        appendPart(sb, "contents", contentsKey);
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String label, String value) {
        if (value != null && !value.isEmpty()) sb.append('|').append(label).append(':').append(value);
    }

    /** A deep copy, unsealed, so it can be changed and then sealed on its own. */
    public ItemVariant copy() {
        ItemVariant c = of(itemId);
        c.enchants = enchants == null ? null : new TreeMap<>(enchants);
        c.enchantsUnknown = enchantsUnknown;
        c.customName = customName;
        c.trim = trim;
        c.potion = potion;
        c.contentsKey = contentsKey;
        c.contentsSummary = contentsSummary == null ? null : new ArrayList<>(contentsSummary);
        return c;
    }

    /** Readable enchantments in id order, e.g. "Sharpness V, Unbreaking III"; "" when none or unknown. */
    public String enchantSuffix() {
        if (enchantsUnknown || enchants == null || enchants.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : new TreeMap<>(enchants).entrySet()) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(titleCase(e.getKey())).append(' ').append(roman(e.getValue()));
        }
        return sb.toString();
    }

    /** A name made from the id when the game has none: "minecraft:diamond_sword" gives "Diamond Sword". */
    public String fallbackName() {
        return itemId == null ? "Unknown item" : titleCase(itemId);
    }

    /** Drops the namespace, turns underscores into spaces and capitalises each word. */
    private static String titleCase(String id) {
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }

    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /** Levels as the game shows them; outside 1..3999 roman numerals don't exist, so plain digits. */
    private static String roman(Integer level) {
        if (level == null || level < 1 || level > 3999) return String.valueOf(level);
        int n = level;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (n >= ROMAN_VALUES[i]) {
                sb.append(ROMAN_DIGITS[i]);
                n -= ROMAN_VALUES[i];
            }
        }
        return sb.toString();
    }
}
