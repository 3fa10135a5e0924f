/*
 * Persists VelneVex data under one root folder: a Config read from and written to config.json, a
 * per-account JSON-Lines sale history that rebuilds a Ledger and is then appended to or rewritten,
 * and timestamped CSV exports of item and buyer statistics. openAccount must run before append or
 * rewrite, because those two return without writing while no history file is selected. loadConfig
 * replaces the config object outright, so a reference taken from config() before loading keeps
 * pointing at the old defaults.
 */
package net.velnevex.client.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.velnevex.client.core.BuyerStats;
import net.velnevex.client.core.Ledger;
import net.velnevex.client.core.SaleRecord;
import net.velnevex.client.core.VariantStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All disk I/O for VelneVex. JSON via Gson.
 *
 * <p>Layout under the store root:
 * <pre>
 *   config.json            user preferences (Config)
 *   history/&lt;acct&gt;.jsonl append-only sale log, one SaleRecord per line
 *   exports/               CSV exports
 * </pre>
 *
 * <p>The history is a JSON-Lines file, so appending a sale writes a single line.
 */
public final class LedgerStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    /**
     * Compact output keeps each SaleRecord on one line; pretty-printed history would split a
     * record across lines and break the line-by-line parsing in openAccount.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Pretty printing only shapes what saveConfig writes; it has no effect when loadConfig parses,
     * so a hand-edited compact config.json still loads.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private final Path root;
    /**
     * Null until openAccount runs; append and rewrite check for this and do nothing.
     */
    private Path historyFile;
    /**
     * Starts as built-in defaults and is swapped for the loaded object only on a successful,
     * non-null parse.
     */
    private Config config = new Config();

    public LedgerStore(Path root) {
        this.root = root;
    }

    public Config config() {
        return config;
    }

    public Path root() {
        return root;
    }

    public Path historyFile() {
        return historyFile;
    }

    // ── config ───────────────────────────────────────────────────────────────

    /** Creates the folder and a default config on first run; loads it otherwise. */
    public void loadConfig() {
        Path file = root.resolve("config.json");
        try {
            Files.createDirectories(root);
            if (!Files.exists(file)) {
                // On first run the in-memory config is still the defaults, so those are what get
                // written.
                saveConfig(); // write defaults so the user has something to edit
                return;
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // Config has a no-argument constructor, so Gson runs its initialisers and any field
            // missing from the file keeps its default value.
            Config loaded = PRETTY.fromJson(json, Config.class);
            // An empty file parses to null, in which case the current config is kept.
            if (loaded != null) config = loaded;
        } catch (IOException | JsonSyntaxException e) {
            // The unreadable file is left on disk untouched; the in-memory config stays as it was
            // before this call.
            LOGGER.warn("[VelneVex] could not read config.json, using defaults", e);
        }
    }

    public void saveConfig() {
        try {
            Files.createDirectories(root);
            Files.writeString(root.resolve("config.json"), PRETTY.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[VelneVex] could not write config.json", e);
        }
    }

    // ── history ──────────────────────────────────────────────────────────────

    /** Points the store at an account's history and rebuilds the ledger from it. */
    public void openAccount(String accountId, Ledger ledger) {
        // The account id is sanitised into a file name, so for example "Steve!1" becomes
        // "Steve_1.jsonl" under history/.
        this.historyFile = root.resolve("history").resolve(sanitise(accountId) + ".jsonl");
        // The ledger is cleared before the existence check, so switching to an account with no
        // history file leaves it empty instead of showing the previous account's sales.
        ledger.clear();
        if (!Files.exists(historyFile)) return;

        List<SaleRecord> loaded = new ArrayList<>();
        int broken = 0;
        try (Stream<String> lines = Files.lines(historyFile, StandardCharsets.UTF_8)) {
            // The cast lets the stream be walked with for-each, while the try-with-resources above
            // still closes the file.
            for (String line : (Iterable<String>) lines::iterator) {
                if (line.isBlank()) continue;
                try {
                    SaleRecord r = GSON.fromJson(line, SaleRecord.class);
                    // Records that parse but fail isValid are counted as broken rather than
                    // loaded, so a single bad line never aborts the whole load.
                    if (r != null && r.isValid()) {
                        // Seal the deserialised variant before handing it to the ledger.
                        r.variant.seal();
                        loaded.add(r);
                    } else {
                        broken++;
                    }
                } catch (JsonSyntaxException e) {
                    broken++;
                }
            }
        } catch (IOException e) {
            LOGGER.error("[VelneVex] could not read history", e);
            // An I/O failure returns before loadAll, so the ledger stays empty even if some lines
            // had already parsed.
            return;
        }
        // Every good record is handed over in one batch, in file order.
        ledger.loadAll(loaded);
        if (broken > 0) {
            LOGGER.warn("[VelneVex] skipped {} unreadable history lines", broken);
        }
        LOGGER.info("[VelneVex] loaded {} sales for {}", loaded.size(), accountId);
    }

    /** Appends one sale as a single JSONL line. */
    public void append(SaleRecord record) {
        if (historyFile == null) return;
        try {
            Files.createDirectories(historyFile.getParent());
            // CREATE with APPEND makes the first sale create the file, and every later sale adds
            // one line without touching earlier ones.
            try (BufferedWriter w = Files.newBufferedWriter(historyFile, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(GSON.toJson(record));
                w.newLine();
            }
        } catch (IOException e) {
            LOGGER.error("[VelneVex] could not append sale", e);
        }
    }

    /**
     * Rewrites the entire history file. Writes a temp file then moves it into place.
     */
    public void rewrite(List<SaleRecord> records) {
        if (historyFile == null) return;
        try {
            Files.createDirectories(historyFile.getParent());
            // The temporary name sits beside the history file, for example "Steve_1.jsonl.tmp", so
            // the move stays inside the same folder.
            Path tmp = historyFile.resolveSibling(historyFile.getFileName() + ".tmp");
            try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                for (SaleRecord r : records) {
                    w.write(GSON.toJson(r));
                    w.newLine();
                }
            }
            // If any write throws, control jumps to the catch before this move, leaving the old
            // history file in place; the temporary file may remain.
            Files.move(tmp, historyFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("[VelneVex] could not rewrite history", e);
        }
    }

    // ── export ───────────────────────────────────────────────────────────────

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(ZoneId.systemDefault());

    /**
     * Writes the all-time item ledger to a CSV file under {@code exports/} and returns its
     * path, or null on failure. Fields with commas/quotes are quoted.
     */
    public Path exportAllTimeCsv(List<VariantStats> rows) {
        // The millisecond timestamp in the name keeps successive exports from overwriting each
        // other.
        Path out = root.resolve("exports")
                .resolve("velnevex-alltime-" + System.currentTimeMillis() + ".csv");
        try {
            Files.createDirectories(out.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("item,enchantments,units_sold,sale_events,total_earned,ah_unit_cost,")
              .append("cost_basis,total_cost,profit,margin_pct,avg_per_unit,best_unit_price,")
              .append("auction_units,sell_units,last_sold\n");
            for (VariantStats s : rows) {
                // Columns must stay in the header's order, since the file carries no other field
                // mapping.
                sb.append(csv(s.variant.itemId)).append(',')
                  .append(csv(s.variant.enchantSuffix())).append(',')
                  .append(s.units).append(',')
                  .append(s.sales).append(',')
                  .append(s.revenue).append(',')
                  .append(s.hasCost() ? String.valueOf(s.unitCost) : "").append(',')
                  .append(s.hasCost() ? s.costBasis.label() : "").append(',')
                  .append(s.hasCost() ? String.valueOf(s.totalCost()) : "").append(',')
                  .append(s.hasCost() ? String.valueOf(s.profit()) : "").append(',')
                  .append(s.hasCost() ? String.format(Locale.ROOT, "%.2f", s.margin()) : "")
                  .append(',')
                  .append(s.avgUnitRevenue()).append(',')
                  .append(s.bestUnitPrice).append(',')
                  .append(s.auctionUnits).append(',')
                  .append(s.sellUnits).append(',')
                  .append(csv(STAMP.format(Instant.ofEpochMilli(s.lastSaleTime))))
                  .append('\n');
            }
            Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
            return out;
        } catch (IOException e) {
            LOGGER.error("[VelneVex] CSV export failed", e);
            return null;
        }
    }

    /**
     * Writes the buyers list to a CSV file under {@code exports/} and returns its path,
     * or null on failure.
     */
    public Path exportPlayersCsv(List<BuyerStats> rows) {
        Path out = root.resolve("exports")
                .resolve("velnevex-players-" + System.currentTimeMillis() + ".csv");
        try {
            Files.createDirectories(out.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("buyer,sale_events,units_bought,total_paid,avg_per_unit,avg_per_sale,")
              .append("first_bought,last_bought\n");
            for (BuyerStats s : rows) {
                // Buyer names pass through csv() because they are free text, while the numeric
                // columns are appended as is.
                sb.append(csv(s.name)).append(',')
                  .append(s.sales).append(',')
                  .append(s.units).append(',')
                  .append(s.revenue).append(',')
                  .append(s.avgUnitRevenue()).append(',')
                  .append(s.avgSaleRevenue()).append(',')
                  .append(csv(STAMP.format(Instant.ofEpochMilli(s.firstSaleTime)))).append(',')
                  .append(csv(STAMP.format(Instant.ofEpochMilli(s.lastSaleTime))))
                  .append('\n');
            }
            Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
            return out;
        } catch (IOException e) {
            LOGGER.error("[VelneVex] CSV export failed", e);
            return null;
        }
    }

    /** CSV field escaping: wrap in quotes if the value contains a comma or quote. */
    private static String csv(String value) {
        // A null value becomes an empty field, not the text "null".
        if (value == null) return "";
        if (value.contains(",") || value.contains("\"")) {
            // Embedded quotes are doubled inside the wrapping quotes, so a,"b" is written as
            // "a,""b""".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /** Filesystem-safe form of a username / account id. */
    private static String sanitise(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so different ids can map to the same file name.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
