/*
 * Sends authenticated GET requests to the auction API on a two-thread daemon pool and returns each
 * parsed response as a CompletableFuture. The future completes with null on a missing key, a spent
 * budget, a non-200 status, an I/O error or a parse error. Each request reads the key from the
 * supplier, checks the rejected-key flag, then calls acquireSlot. acquireSlot shares a one-minute
 * sliding window of call times and a 429 backoff deadline across both worker threads. A 401 or 403
 * blocks further calls until clearKeyRejected, and a 429 pauses every call for a minute.
 */
package net.velnevex.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin client for the DonutSMP public API.
 *
 * <p>All calls happen on a small worker pool and complete a {@link CompletableFuture}.
 * A global rate limiter enforces a fixed requests-per-minute budget so a burst
 * of lookups can never hammer the API.
 */
public final class DonutApi {
    private static final Logger LOGGER = LoggerFactory.getLogger("velnevex");
    /** The API host; the system property velnevex.apiBase points it elsewhere (e.g. a local stand-in). */
    private static final String BASE = System.getProperty("velnevex.apiBase", "https://api.donutsmp.net");

    /** Requests per rolling minute shared by all calls. */
    private static final int BUDGET_PER_MINUTE = 180;

    /**
     * Primitive and boxed long fields both read through LenientLong; int fields such as status and
     * count use Gson's default reading.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(long.class, new LenientLong())
            .registerTypeAdapter(Long.class, new LenientLong())
            .create();

    /** Reads longs leniently: numbers or numeric strings, including exponent and
     *  fractional forms, rounded to the nearest long. Null, blank or unparseable
     *  values read as 0. */
    private static final class LenientLong extends TypeAdapter<Long> {
        @Override public void write(JsonWriter out, Long value) throws IOException {
            out.value(value);
        }

        @Override public Long read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return 0L;
            }
            // nextString also returns the text of a NUMBER token, so 42 and "42" both arrive here
            // as strings.
            String raw = in.nextString();
            if (raw == null || raw.isBlank()) return 0L;
            // Example: "12.5" rounds half-up to 13 and "-2.5" to -3, while "abc" throws
            // NumberFormatException and reads as 0.
            try {
                // setScale handles forms like "1.779504845116E12"; values outside the
                // long range fail longValueExact and fall back to 0.
                return new BigDecimal(raw).setScale(0, RoundingMode.HALF_UP).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                return 0L;
            }
        }
    }

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Daemon threads do not keep the JVM alive; with two of them, at most two requests block in
     * http.send at once, and shutdownNow interrupts them.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "velnevex-api");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read on every request, so a key the player changes takes effect on the next call.
     */
    private final Supplier<String> keySupplier;
    /**
     * Timestamps of granted calls, oldest first, touched only inside the synchronized acquireSlot.
     */
    private final Deque<Long> callTimes = new ArrayDeque<>();
    private final AtomicBoolean keyRejected = new AtomicBoolean(false);
    /**
     * Epoch millis before which acquireSlot refuses calls. It is volatile because worker threads
     * write it outside the lock.
     */
    private volatile long backoffUntil = 0L;

    public DonutApi(Supplier<String> keySupplier) {
        this.keySupplier = keySupplier;
    }

    public boolean hasKey() {
        String k = keySupplier.get();
        // A blank key counts as no key, matching the check in request.
        return k != null && !k.isBlank();
    }

    public boolean keyRejected() {
        return keyRejected.get();
    }

    /** Call after the player enters a new key to allow calls again. */
    public void clearKeyRejected() {
        keyRejected.set(false);
    }

    public void shutdown() {
        worker.shutdownNow();
    }

    // --- endpoints ----------------------------------------------------------

    /** Auction House listings. {@code sort} accepts e.g. {@code lowest_price}. */
    public CompletableFuture<ApiModels.AhResponse> auctionList(int page, String search, String sort) {
        StringBuilder url = new StringBuilder(BASE).append("/v1/auction/list/").append(Math.max(1, page));
        // The same filters go into both the query string and a JSON body. Example: search "iron
        // ingot" with sort lowest_price gives "?search=iron+ingot&sort=lowest_price" and
        // {"search":"iron ingot","sort":"lowest_price"}.
        StringBuilder body = new StringBuilder("{");
        boolean firstParam = true;
        if (search != null && !search.isBlank()) {
            url.append(firstParam ? '?' : '&').append("search=").append(enc(search));
            // gson.toJson quotes and escapes the string so it is a valid JSON value.
            body.append("\"search\":").append(gson.toJson(search));
            firstParam = false;
        }
        if (sort != null && !sort.isBlank()) {
            url.append(firstParam ? '?' : '&').append("sort=").append(enc(sort));
            // A comma is needed only when a search field was already written.
            if (!firstParam) body.append(',');
            body.append("\"sort\":").append(gson.toJson(sort));
        }
        // With neither filter the body stays "{}", and request then sends a plain GET.
        body.append('}');
        return request(url.toString(), body.toString(), ApiModels.AhResponse.class);
    }

    /** Recent sales. The page is clamped to 1 through 10. */
    public CompletableFuture<ApiModels.TransactionResponse> transactions(int page) {
        // Example: page 0 becomes 1, and page 25 becomes 10.
        int p = Math.clamp(page, 1, 10);
        return request(BASE + "/v1/auction/transactions/" + p, null, ApiModels.TransactionResponse.class);
    }

    // --- core request -------------------------------------------------------

    private <T> CompletableFuture<T> request(String url, String body, Class<T> type) {
        return CompletableFuture.supplyAsync(() -> {
            String key = keySupplier.get();
            // The key and rejection checks come before acquireSlot, so refused calls do not use up
            // the budget.
            if (key == null || key.isBlank()) return null;
            if (keyRejected.get()) return null;
            // A refused call completes with null at once; it is not queued for later.
            if (!acquireSlot()) return null;
            try {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("Authorization", "Bearer " + key)
                        .header("Accept", "application/json")
                        .header("User-Agent", "VelneVex/1.0 (Fabric client mod)");
                if (body != null && !body.equals("{}")) {
                    b.header("Content-Type", "application/json");
                    // HttpRequest.Builder.GET() takes no body, so sending one with GET needs
                    // method(); Content-Type is set only in that case.
                    b.method("GET", HttpRequest.BodyPublishers.ofString(body));
                } else {
                    b.GET();
                }
                HttpResponse<String> res = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
                int code = res.statusCode();
                if (code == 200) {
                    // Only a 200 body is parsed; bodies of other codes are discarded.
                    return gson.fromJson(res.body(), type);
                }
                if (code == 401 || code == 403) {
                    // Stays set until clearKeyRejected, and every later request returns null
                    // before reaching the network.
                    keyRejected.set(true);
                    LOGGER.warn("[VelneVex] API key rejected ({}). Run /api in game, then /ledger key <key>", code);
                } else if (code == 429) {
                    // acquireSlot refuses every call until this deadline, one minute from now.
                    backoffUntil = System.currentTimeMillis() + 60_000;
                    LOGGER.warn("[VelneVex] rate limited, backing off for 60s");
                } else {
                    LOGGER.debug("[VelneVex] {} returned {}", url, code);
                }
                return null;
            } catch (IOException e) {
                LOGGER.debug("[VelneVex] request failed: {}", e.toString());
                return null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that shutdownNow raised, so the worker thread still
                // sees it.
                Thread.currentThread().interrupt();
                return null;
            } catch (JsonParseException e) {
                LOGGER.warn("[VelneVex] could not parse response from {}", url);
                return null;
            }
        }, worker);
    }

    /** Sliding one-minute window. Returns false when the budget is spent. */
    private synchronized boolean acquireSlot() {
        long now = System.currentTimeMillis();
        // The backoff check comes first so calls refused during a pause record no timestamp.
        if (now < backoffUntil) return false;
        while (!callTimes.isEmpty() && now - callTimes.peekFirst() > 60_000) callTimes.pollFirst();
        if (callTimes.size() >= BUDGET_PER_MINUTE) return false;
        callTimes.addLast(now);
        return true;
    }

    private static String enc(String s) {
        // Form encoding, so a space becomes '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
