package searchapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the search APIs that the app calls and that can't be had here: Custom Search
 * (/customsearch/v1) and the YouTube Data API search (/youtube/v3/search) on www.googleapis.com.
 * It answers from its own data files (stubs/searchapi/data, or the searchapi.data setting):
 * it keeps the items that hold every word of q, orders them by date when sort=date or order=date
 * asks, and pages them by num and 1-based start (no items member once nothing is left) or by
 * maxResults and pageToken, with nextPageToken while more are left. searchType=image selects
 * the image items. Dates come from each item's ageMinutes, counted back from the request's time.
 * A request with no key is refused with 403. Under /pictures/ it serves one placeholder picture
 * for every card.
 * <p>
 * It listens on 127.0.0.1:443 with the key that aapt.sh makes (searchapi.keystore); the JVM's
 * hosts file maps www.googleapis.com and localhost here and its trust store holds the key's
 * certificate (pom.xml, stub.jvm.args).
 */
public final class SearchApiStandIn {
    private static final Pattern PUBLISHED = Pattern.compile("\\{published:([^}]*)\\}");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    private SearchApiStandIn() {
    }

    /** Starts the stand-in unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("searchapi.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/customsearch/v1", exchange -> answer(exchange, SearchApiStandIn::customSearch));
        server.createContext("/youtube/v3/search", exchange -> answer(exchange, SearchApiStandIn::youtubeSearch));
        server.createContext("/pictures/", exchange -> {
            byte[] picture = Files.readAllBytes(data("picture.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, picture);
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Custom Search: news items, or image items with searchType=image. */
    static JsonObject customSearch(Map<String, String> params) throws IOException {
        List<JsonObject> found = search("image".equals(params.get("searchType")) ? "images.json" : "news.json",
                params, "snippet", "date".equals(params.get("sort")));
        int num = Integer.parseInt(params.getOrDefault("num", "10"));
        int start = Integer.parseInt(params.getOrDefault("start", "1"));
        if (num < 1 || num > 10 || start < 1) return error(400, "Invalid Value");
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "customsearch#search");
        JsonObject information = new JsonObject();
        information.addProperty("totalResults", String.valueOf(found.size()));
        answer.add("searchInformation", information);
        if (start <= found.size()) {
            JsonArray items = new JsonArray();
            for (JsonObject item : found.subList(start - 1, Math.min(found.size(), start - 1 + num))) {
                item.remove("ageMinutes");
                items.add(item);
            }
            answer.add("items", items);
        }
        return answer;
    }

    /** YouTube search: video results in pages of maxResults, continued by pageToken. */
    static JsonObject youtubeSearch(Map<String, String> params) throws IOException {
        List<JsonObject> found = search("videos.json", params, "description", "date".equals(params.get("order")));
        int max = Integer.parseInt(params.getOrDefault("maxResults", "5"));
        String token = params.getOrDefault("pageToken", "P0");
        if (max < 0 || max > 50 || !token.matches("P\\d+")) return error(400, "Invalid Value");
        int offset = Integer.parseInt(token.substring(1));
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "youtube#searchListResponse");
        if (offset + max < found.size()) answer.addProperty("nextPageToken", "P" + (offset + max));
        JsonArray items = new JsonArray();
        for (JsonObject video : found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + max))) {
            String id = video.get("videoId").getAsString();
            JsonObject videoId = new JsonObject();
            videoId.addProperty("kind", "youtube#video");
            videoId.addProperty("videoId", id);
            JsonObject high = new JsonObject();
            high.addProperty("url", "https://localhost/pictures/" + id + ".png");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("high", high);
            JsonObject snippet = new JsonObject();
            snippet.add("publishedAt", video.get("publishedAt"));
            snippet.add("title", video.get("title"));
            snippet.add("description", video.get("description"));
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", videoId);
            item.add("snippet", snippet);
            items.add(item);
        }
        answer.add("items", items);
        return answer;
    }

    /**
     * The file's items holding every word of q in their title or text field, newest first when
     * byDate, with their dates filled in.
     */
    private static List<JsonObject> search(String file, Map<String, String> params, String textField, boolean byDate)
            throws IOException {
        String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        long now = System.currentTimeMillis();
        try (Reader reader = Files.newBufferedReader(data(file), StandardCharsets.UTF_8)) {
            for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                String text = (string(item, "title") + " " + string(item, textField)).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) matches &= text.contains(word);
                if (!matches) continue;
                Date published = new Date(now - item.get("ageMinutes").getAsLong() * 60000);
                if (item.has("videoId")) {
                    item.addProperty("publishedAt", format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", published));
                }
                fillDates(item, published);
                found.add(item);
            }
        }
        if (byDate) found.sort(Comparator.comparingLong(item -> item.get("ageMinutes").getAsLong()));
        return found;
    }

    /** Replaces each "{published:PATTERN}" in the item with its date in that pattern. */
    private static void fillDates(JsonElement element, Date published) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) fillDates(child, published);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                Matcher matcher = value.isJsonPrimitive() ? PUBLISHED.matcher(value.getAsString()) : null;
                if (matcher != null && matcher.matches()) {
                    entry.setValue(new JsonPrimitive(format(matcher.group(1), published)));
                } else {
                    fillDates(value, published);
                }
            }
        }
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String string(JsonObject item, String name) {
        return item.has(name) ? item.get(name).getAsString() : "";
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static Path data(String name) {
        return Paths.get(System.getProperty("searchapi.data", "stubs/searchapi/data"), name);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private interface Search {
        JsonObject answer(Map<String, String> params) throws IOException;
    }

    private static void answer(HttpExchange exchange, Search search) throws IOException {
        Map<String, String> params = params(exchange);
        JsonObject answer = params.containsKey("key")
                ? search.answer(params) : error(403, "The request is missing a valid API key.");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        int status = answer.has("error") ? answer.getAsJsonObject("error").get("code").getAsInt() : 200;
        send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
