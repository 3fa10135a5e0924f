package net.velnevex.client.track;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.velnevex.client.core.Money;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat pattern engine. Every pattern is a named, editable regex in {@code patterns.json}.
 * Patterns are exposed as *lists* so a new server phrasing is one added string — no code.
 * Parsing uses named capture groups: {@code amount} (required), {@code item}, {@code buyer} (optional).
 */
public final class ChatPatterns {

    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A single parsed auction sale. */
    public record AuctionSold(long amount, String itemText, String buyer) {}

    /** A single parsed sell total. */
    public record SellTotal(long amount, int count) {}

    /** Serialization model (written to patterns.json). */
    public static final class Data {
        /**
         * Patterns are tried in list order. The first one with a positive amount decides which
         * item and buyer groups are reported.
         */
        public List<String> auctionSold = new ArrayList<>(List.of(
                "(?i)your\\s+(?:auction\\s+|ah\\s+)?(?:listing\\s+(?:of\\s+)?)?(?<item>.+?)\\s+(?:has\\s+|have\\s+)?(?:just\\s+)?(?:been\\s+|was\\s+)?(?:sold|bought|purchased)(?:\\s+(?:to|by)\\s+(?<buyer>\\w{3,16}))?[^0-9]{0,24}\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)",
                "(?i)(?<buyer>\\w{3,16})\\s+(?:has\\s+)?(?:just\\s+)?(?:bought|purchased)\\s+your\\s+(?<item>.+?)\\s+for\\s+\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)",
                "(?i)\\bsold\\b\\s+(?:your\\s+)?(?!\\s*\\d[\\d,]*\\s+items?\\b)(?<item>.+?)\\s+for\\s+\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)",
                "(?i)you\\s+(?:have\\s+)?(?:earned|received|made)\\s+\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)\\s+from\\s+(?:the\\s+)?(?:auction|ah|sale)"));

        /**
         * The last pattern has no count group, so totals it matches report a count of 0.
         */
        public List<String> sellTotal = new ArrayList<>(List.of(
                "(?i)you\\s+sold\\s+(?<count>[\\d,]+)\\s+items?\\s+for\\s+\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)",
                "(?i)sold\\s+(?<count>[\\d,]+)\\s*(?:x|items?)?\\s*.*?\\bfor\\b\\s*\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)",
                "(?i)\\+\\s*\\$?(?<amount>[\\d,.]+\\s*[kmbtKMBT]?)\\s*(?:from\\s+)?/?sell"));

        /**
         * Generic money-gained shapes: an amount, optionally preceded by a few non-digit characters
         * (such as a currency symbol) and a plus sign, alone on the line.
         */
        public List<String> moneyGain = new ArrayList<>(List.of(
                "^\\s*[^\\d]{0,6}\\+?\\s*(?<amount>\\d[\\d,.]*\\s?[kmbtKMBT]?)\\s*$"));

        /**
         * The key group needs 16 or more characters. matchApiKey checks this again for user-edited
         * patterns.
         */
        public List<String> apiKey = new ArrayList<>(List.of(
                "(?i)(?:api[\\s-]*key|your\\s+key).*?\\b(?<key>[A-Za-z0-9_\\-]{16,})\\b"));

        /** Case-insensitive title fragments that mark an open container as the sell window. */
        public List<String> sellScreenTitles = new ArrayList<>(List.of("sell"));

        /** Item ids treated as ignored sell items (wildcard, case-insensitive).
         *  {@code *} matches any characters. */
        public List<String> sellIgnoredItems = new ArrayList<>(List.of("*_stained_glass_pane",
                "*_stained_glass", "minecraft:glass_pane", "minecraft:barrier", "minecraft:structure_void",
                "minecraft:light"));
    }

    /**
     * The compiled lists are rebuilt only by the constructor and load(). Edits made through data()
     * reach the ignore-item and title checks at once, but reach the regex matching only after
     * that.
     */
    private Data data = new Data();
    private List<Pattern> auctionSold = List.of();
    private List<Pattern> sellTotal = List.of();
    private List<Pattern> moneyGain = List.of();
    private List<Pattern> apiKey = List.of();

    public ChatPatterns() {
        compile();
    }

    public Data data() {
        return data;
    }

    public void load(Path configDir) {
        Path file = configDir.resolve("patterns.json");
        try {
            if (!Files.exists(file)) {
                // When the file is missing, the defaults are written out so they can be edited,
                // and data keeps those defaults.
                save(configDir); // seed the editable defaults
            } else {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Data loaded = GSON.fromJson(json, Data.class);
                // Gson builds Data through its no-arg constructor, so fields missing from the file
                // keep their defaults. An explicit null is treated as an empty list.
                if (loaded != null) data = loaded;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[VelneVex] could not read patterns.json, using defaults: {}", e.toString());
            // An unreadable file falls back to defaults in memory only and is not overwritten.
            data = new Data();
        }
        // This runs on every path, so the compiled patterns always reflect the data now in effect.
        compile();
    }

    public void save(Path configDir) {
        try {
            Files.createDirectories(configDir);
            Files.writeString(configDir.resolve("patterns.json"), GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[VelneVex] could not write patterns.json", e);
        }
    }

    private void compile() {
        auctionSold = compileAll(data.auctionSold, "auctionSold");
        sellTotal = compileAll(data.sellTotal, "sellTotal");
        moneyGain = compileAll(data.moneyGain, "moneyGain");
        apiKey = compileAll(data.apiKey, "apiKey");
    }

    /**
     * Does this chat line look like a money-gained notice?
     *
     * @return the parsed positive amount, or {@link Long#MIN_VALUE} when the line doesn't look like money gained
     */
    public long matchMoneyGain(String message) {
        for (Pattern p : moneyGain) {
            Matcher m = p.matcher(message);
            if (!m.find()) continue;
            // Long.MIN_VALUE marks an unreadable amount. Zero and negative amounts are rejected as
            // well, so the next pattern is tried.
            long amount = Money.parseStrict(group(m, "amount"));
            if (amount != Long.MIN_VALUE && amount > 0) return amount;
        }
        return Long.MIN_VALUE;
    }

    private static List<Pattern> compileAll(List<String> sources, String label) {
        List<Pattern> out = new ArrayList<>();
        if (sources == null) return out;
        for (String s : sources) {
            if (s == null || s.isBlank()) continue;
            try {
                // A bad regex is logged and skipped, so one broken edit does not disable the rest
                // of its list.
                out.add(Pattern.compile(s));
            } catch (PatternSyntaxException e) {
                LOGGER.warn("[VelneVex] bad {} pattern ignored: {}", label, e.getMessage());
            }
        }
        return out;
    }

    /** Parses a line as an auction sale, trying every pattern; null when no pattern yields a positive amount. */
    public AuctionSold matchAuctionSold(String message) {
        for (Pattern p : auctionSold) {
            Matcher m = p.matcher(message);
            if (!m.find()) continue;
            long amount = Money.parseStrict(group(m, "amount"));
            // An unusable amount does not end the search; later patterns still get a chance.
            if (amount == Long.MIN_VALUE || amount <= 0) continue;
            return new AuctionSold(amount, group(m, "item"), group(m, "buyer"));
        }
        return null;
    }

    /** Parses a sell total line, trying every pattern; null when no total can be read. */
    public SellTotal matchSellTotal(String message) {
        for (Pattern p : sellTotal) {
            Matcher m = p.matcher(message);
            if (!m.find()) continue;
            long amount = Money.parseStrict(group(m, "amount"));
            if (amount == Long.MIN_VALUE || amount <= 0) continue;
            // The count stays 0 when there is no count group or the digits overflow an int. For
            // example, "1,234" becomes 1234.
            int count = 0;
            String rawCount = group(m, "count");
            if (rawCount != null) {
                try {
                    count = Integer.parseInt(rawCount.replace(",", ""));
                } catch (NumberFormatException ignored) {
                    // keep 0
                }
            }
            return new SellTotal(amount, count);
        }
        return null;
    }

    /** Extracts an API key from a message, or null. */
    public String matchApiKey(String message) {
        for (Pattern p : apiKey) {
            Matcher m = p.matcher(message);
            if (m.find()) {
                String key = group(m, "key");
                if (key != null && key.length() >= 16) return key;
            }
        }
        return null;
    }

    /** True when {@code itemId} matches a rule from the ignore list. */
    public boolean isIgnoredSellItem(String itemId) {
        if (itemId == null || data.sellIgnoredItems == null) return false;
        // Both the id and the rule are lowercased, so case never matters.
        String id = itemId.toLowerCase();
        for (String rule : data.sellIgnoredItems) {
            if (rule == null || rule.isBlank()) continue;
            if (wildcardMatches(rule.toLowerCase().trim(), id)) return true;
        }
        return false;
    }

    /** Matches a rule (with * wildcards) against a full item id, with or without the namespace. */
    private static boolean wildcardMatches(String rule, String value) {
        // A rule without a namespace also matches the minecraft: id. For example, "barrier"
        // matches "minecraft:barrier".
        if (!rule.contains("*")) return rule.equals(value) || value.equals("minecraft:" + rule);
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty edge parts. Pattern.quote("") still appends "\Q\E", so
        // "*_stained_glass" becomes "\Q\E.*\Q_stained_glass\E".
        for (String part : rule.split("\\*", -1)) {
            if (!regex.isEmpty()) regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        // matches() requires the whole id to match, not just a substring.
        return value.matches(regex.toString()) || value.matches("minecraft:" + regex);
    }

    /** True when {@code title} contains a configured sell window title fragment. */
    public boolean isSellScreenTitle(String title) {
        if (title == null || data.sellScreenTitles == null) return false;
        String lower = title.toLowerCase();
        for (String t : data.sellScreenTitles) {
            // This is a substring test, so "sell" also matches a title such as "Reseller".
            if (t != null && !t.isBlank() && lower.contains(t.toLowerCase())) return true;
        }
        return false;
    }

    private static String group(Matcher m, String name) {
        try {
            String v = m.group(name);
            // Blank captures become null and other values are trimmed, so callers see either null
            // or real text.
            return v == null || v.isBlank() ? null : v.trim();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
