package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the DonutSMP API server: serves {@code /v1/auction/list/{page}} (optional {@code search},
 * {@code sort=lowest_price}) and {@code /v1/auction/transactions/{page}} on 127.0.0.1 from
 * {@code listings.json} and {@code transactions.json} in a data folder (JSON arrays in the shapes of the mod's
 * ApiModels), read again on every request. Only {@code Authorization: Bearer <key>} with the key it was started
 * with is answered; any other gets 401.
 *
 * <p>Run: {@code DonutApiServer <port> <data folder> <key>}.
 */
public final class DonutApiServer {
    /** Rows per page, for both endpoints. */
    static final int PAGE_SIZE = 45;

    private final HttpServer server;
    private final Path dataDir;
    private final String key;

    private DonutApiServer(int port, Path dataDir, String key) throws IOException {
        this.dataDir = dataDir;
        this.key = key;
        // Serves plain HTTP on loopback only, whereas the public service answers over HTTPS from
        // anywhere.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/auction/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DonutApiServer api = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("API stand-in on http://127.0.0.1:" + api.port() + " serving " + args[1]);
    }

    /** Starts serving; port 0 takes a free one. */
    public static DonutApiServer start(int port, Path dataDir, String key) throws IOException {
        DonutApiServer api = new DonutApiServer(port, dataDir, key);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error(401, "Unauthorized", "Invalid API key"));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().split("/");
            // /v1/auction/<list|transactions>/<page>
            if (path.length != 5 || !path[4].matches("\\d+")) {
                send(exchange, 404, error(404, "Not Found", "No such endpoint"));
                return;
            }
            List<JsonElement> rows;
            if (path[3].equals("list")) {
                rows = listings(exchange.getRequestURI().getRawQuery());
            } else if (path[3].equals("transactions")) {
                rows = read("transactions.json");
            } else {
                send(exchange, 404, error(404, "Not Found", "No such endpoint"));
                return;
            }
            int page = Math.max(1, Integer.parseInt(path[4]));
            JsonArray result = new JsonArray();
            rows.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(result::add);
            JsonObject body = new JsonObject();
            body.addProperty("status", 200);
            body.add("result", result);
            send(exchange, 200, body);
        } catch (RuntimeException e) {
            send(exchange, 500, error(500, "Internal Server Error", e.toString()));
        }
    }

    /** Listings whose item name or id holds the search text, cheapest first when asked. */
    private List<JsonElement> listings(String rawQuery) throws IOException {
        String search = null;
        String sort = null;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("search")) search = value.toLowerCase(Locale.ROOT);
                if (kv[0].equals("sort")) sort = value;
            }
        }
        List<JsonElement> rows = new ArrayList<>();
        for (JsonElement row : read("listings.json")) {
            if (search == null || itemText(row).contains(search)) rows.add(row);
        }
        if ("lowest_price".equals(sort)) {
            rows.sort(Comparator.comparingLong(row -> row.getAsJsonObject().get("price").getAsLong()));
        }
        return rows;
    }

    /** The item's display name and its id path with spaces, lower case. */
    private static String itemText(JsonElement row) {
        JsonObject item = row.getAsJsonObject().getAsJsonObject("item");
        if (item == null) return "";
        String id = item.has("id") ? item.get("id").getAsString() : "";
        String name = item.has("display_name") ? item.get("display_name").getAsString() : "";
        return (name + " " + id.substring(id.indexOf(':') + 1).replace('_', ' ')).toLowerCase(Locale.ROOT);
    }

    private List<JsonElement> read(String file) throws IOException {
        Path path = dataDir.resolve(file);
        List<JsonElement> rows = new ArrayList<>();
        if (Files.exists(path)) JsonParser.parseString(Files.readString(path)).getAsJsonArray().forEach(rows::add);
        return rows;
    }

    private static JsonObject error(int status, String reason, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("reason", reason);
        body.addProperty("message", message);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
