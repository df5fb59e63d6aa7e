/*
 * Stand-in for the two outside hosts the app reads, which can't be reached from here: the price
 * API (CardsProcessor.API_URL, served under /api) and the static data host (CardsProcessor.STATIC_URL,
 * served under /static), on 127.0.0.1. Every answer is computed per request from stubs/server/data.json.
 *
 *   mvn -q test-compile exec:java [-Dexec.args=<port>]     (port 8765 unless given)
 *
 * then start the app with -Dyugiohprices.api_url=http://127.0.0.1:<port>/api and
 * -Dyugiohprices.static_url=http://127.0.0.1:<port>/static.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** Days in each purchase-statistics time frame, by its lower-case name. */
    private static final Map<String, Double> TIME_FRAMES = new LinkedHashMap<>();
    static {
        TIME_FRAMES.put("day", 1.0);
        TIME_FRAMES.put("week", 7.0);
        TIME_FRAMES.put("month", 30.0);
        TIME_FRAMES.put("year", 365.0);
    }
    /** Listing conditions as the app numbers them: 0 mint to 5 damaged. */
    private static final int CONDITIONS = 6;
    /** Days covered by the price history, the span of shift_21. */
    private static final int HISTORY_DAYS = 21;

    private final HttpServer server;
    private final JSONObject data;

    public StandInServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.printf("Stand-in server on http://127.0.0.1:%d (API at /api, static files at /static)%n", server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                String[] parts = path.substring(5).split("/", 2);
                String argument = parts.length > 1 ? decode(parts[1]) : null;
                send(exchange, 200, "application/json", api(parts[0], argument, query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/static/")) {
                byte[] body = staticFile(decode(path.substring(8)));
                if (body == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/json", body);
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String endpoint, String argument, Map<String, String> query) throws JSONException {
        Object result = null;
        if (endpoint.equals("get_card_prices_v3") && argument != null) {
            result = cardPrices(argument);
        } else if (endpoint.equals("set_data") && argument != null) {
            result = setData(argument);
        } else if (endpoint.equals("rising_and_falling")) {
            result = risingAndFalling();
        } else if (endpoint.equals("top_100_cards") && query.containsKey("rarity")) {
            result = top100(query.get("rarity"));
        } else if (endpoint.equals("purchase_statistics") && query.containsKey("filter")) {
            result = purchaseStatistics(query.get("filter"));
        } else if (endpoint.equals("price_history") && argument != null && query.containsKey("rarity")) {
            result = priceHistory(argument, query.get("rarity"));
        } else if (endpoint.equals("listing") && argument != null) {
            result = listing(argument);
        }
        if (result == null) {
            return new JSONObject().put("status", "fail");
        }
        return new JSONObject().put("status", "success").put("data", result);
    }

    // Data file access

    private JSONObject cards() throws JSONException {
        return data.getJSONObject("cards");
    }

    private List<String> cardNames() throws JSONException {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = cards().keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        Collections.sort(names);
        return names;
    }

    /** A print row of the data file: set, print tag, rarity, low, high, average, shift_21. */
    private List<JSONArray> prints(String card_name) throws JSONException {
        List<JSONArray> prints = new ArrayList<>();
        JSONArray rows = cards().getJSONObject(card_name).getJSONArray("prints");
        for (int i = 0; i < rows.length(); i++) {
            prints.add(rows.getJSONArray(i));
        }
        return prints;
    }

    /** Every print of the data file, with the name of its card. */
    private Map<JSONArray, String> allPrints() throws JSONException {
        Map<JSONArray, String> all = new LinkedHashMap<>();
        for (String name : cardNames()) {
            for (JSONArray print : prints(name)) {
                all.put(print, name);
            }
        }
        return all;
    }

    private static JSONObject prices(JSONArray print) throws JSONException {
        return new JSONObject()
                .put("low", print.getDouble(3))
                .put("high", print.getDouble(4))
                .put("average", print.getDouble(5))
                .put("shift_21", print.getDouble(6));
    }

    // API answers

    private JSONObject cardPrices(String card_name) throws JSONException {
        if (!cards().has(card_name)) {
            return null;
        }
        JSONObject card = cards().getJSONObject(card_name);
        JSONArray prices = new JSONArray();
        for (JSONArray print : prints(card_name)) {
            JSONObject price_data = new JSONObject().put("prices", prices(print)).put("listings", listings(card_name, print));
            prices.put(new JSONObject()
                    .put("name", print.getString(0))
                    .put("print_tag", print.getString(1))
                    .put("rarity", print.getString(2))
                    .put("price_data", new JSONObject().put("status", "success").put("data", price_data)));
        }
        JSONObject rulings = new JSONObject().put("advanced", card.getString("advanced")).put("traditional", card.getString("traditional"));
        return new JSONObject().put("rulings", rulings).put("prices", prices);
    }

    /**
     * One listing per condition, editions taking turns, priced down from the print's average by
     * 10 % a condition step, first editions 10 % up.
     */
    private JSONArray listings(String card_name, JSONArray print) throws JSONException {
        JSONArray merchants = data.getJSONArray("merchants");
        JSONArray listings = new JSONArray();
        for (int condition = 0; condition < CONDITIONS; condition++) {
            boolean is_first = condition % 3 == 0;
            boolean is_limited = condition % 3 == 1;
            double price = print.getDouble(5) * (1 - 0.1 * condition) * (is_first ? 1.1 : 1.0);
            listings.put(new JSONObject()
                    .put("name", String.format("%s - %s", card_name, print.getString(1)))
                    .put("merchant", merchants.getString(condition % merchants.length()))
                    .put("link", String.format("http://127.0.0.1:%d/api/listing/%s/%d", port(), print.getString(1), condition))
                    .put("price", Math.round(price * 100) / 100.0)
                    .put("details", new JSONObject()
                            .put("is_first", is_first)
                            .put("is_limited", is_limited)
                            .put("rarity", print.getString(2))
                            .put("condition", condition)));
        }
        return listings;
    }

    /** The listing that a listing link names: "<print tag>/<condition>". */
    private JSONObject listing(String argument) throws JSONException {
        String[] parts = argument.split("/");
        for (Map.Entry<JSONArray, String> entry : allPrints().entrySet()) {
            if (parts.length == 2 && entry.getKey().getString(1).equals(parts[0]) && parts[1].matches("[0-5]")) {
                return listings(entry.getValue(), entry.getKey()).getJSONObject(Integer.parseInt(parts[1]));
            }
        }
        return null;
    }

    private JSONObject setData(String set_name) throws JSONException {
        if (!data.getJSONObject("sets").has(set_name)) {
            return null;
        }
        JSONArray cards = new JSONArray();
        JSONArray prices = new JSONArray();
        double lowest = Double.MAX_VALUE, highest = 0, average_sum = 0;
        int count = 0;
        for (String name : cardNames()) {
            JSONObject card = cards().getJSONObject(name);
            JSONArray numbers = new JSONArray();
            for (JSONArray print : prints(name)) {
                if (!print.getString(0).equals(set_name)) {
                    continue;
                }
                numbers.put(new JSONObject()
                        .put("print_tag", print.getString(1))
                        .put("rarity", print.getString(2))
                        .put("price_data", new JSONObject().put("status", "success").put("data", new JSONObject().put("prices", prices(print)))));
                prices.put(new JSONObject().put("name", name).put("print_tag", print.getString(1)).put("rarity", print.getString(2)));
                lowest = Math.min(lowest, print.getDouble(3));
                highest = Math.max(highest, print.getDouble(4));
                average_sum += print.getDouble(5);
                count++;
            }
            if (numbers.length() > 0) {
                cards.put(new JSONObject()
                        .put("name", name)
                        .put("card_type", card.getString("card_type"))
                        .put("type", card.optString("type", null))
                        .put("family", card.optString("family", null))
                        .put("property", card.optString("property", null))
                        .put("numbers", numbers));
            }
        }
        return new JSONObject()
                .put("lowest", count == 0 ? 0 : lowest)
                .put("highest", highest)
                .put("average", count == 0 ? 0 : Math.round(average_sum / count * 100) / 100.0)
                .put("tcg_booster_values", data.getJSONObject("sets").getJSONObject(set_name))
                .put("cards", cards)
                .put("prices", prices);
    }

    /** A card of the trending and top 100 lists: one print, priced at its average. */
    private static JSONObject listedCard(String card_name, JSONArray print) throws JSONException {
        return new JSONObject()
                .put("name", card_name)
                .put("card_set", print.getString(0))
                .put("card_number", print.getString(1))
                .put("rarity", print.getString(2))
                .put("price", print.getDouble(5))
                .put("price_shift", print.getDouble(6));
    }

    /** Prints whose price rose, largest rise first, and those that fell, largest fall first. */
    private JSONObject risingAndFalling() throws JSONException {
        Map<JSONArray, String> all = allPrints();
        List<JSONArray> prints = new ArrayList<>(all.keySet());
        prints.sort(Comparator.comparingDouble(print -> -print.optDouble(6)));
        JSONArray rising = new JSONArray();
        JSONArray falling = new JSONArray();
        for (JSONArray print : prints) {
            if (print.getDouble(6) > 0) {
                rising.put(listedCard(all.get(print), print));
            }
        }
        Collections.reverse(prints);
        for (JSONArray print : prints) {
            if (print.getDouble(6) < 0) {
                falling.put(listedCard(all.get(print), print));
            }
        }
        return new JSONObject().put("rising", rising).put("falling", falling);
    }

    /** At most 100 prints of the rarity, named in any case, most expensive first. */
    private JSONArray top100(String rarity) throws JSONException {
        Map<JSONArray, String> all = allPrints();
        List<JSONArray> prints = new ArrayList<>();
        for (JSONArray print : all.keySet()) {
            if (print.getString(2).equalsIgnoreCase(rarity)) {
                prints.add(print);
            }
        }
        prints.sort(Comparator.comparingDouble(print -> -print.optDouble(5)));
        JSONArray cards = new JSONArray();
        for (JSONArray print : prints.subList(0, Math.min(100, prints.size()))) {
            cards.put(listedCard(all.get(print), print));
        }
        return cards;
    }

    /**
     * Purchases (card, days ago, quantity, unit price) inside the time frame, summed in all and
     * per card, the card with the most money spent first.
     */
    private JSONObject purchaseStatistics(String time_frame) throws JSONException {
        Double days = TIME_FRAMES.get(time_frame.toLowerCase());
        if (days == null) {
            return null;
        }
        Map<String, double[]> per_card = new TreeMap<>();
        double quantity = 0, money_spent = 0;
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONArray purchase = purchases.getJSONArray(i);
            if (purchase.getDouble(1) > days) {
                continue;
            }
            double spent = purchase.getInt(2) * purchase.getDouble(3);
            double[] sums = per_card.computeIfAbsent(purchase.getString(0), name -> new double[2]);
            sums[0] += purchase.getInt(2);
            sums[1] += spent;
            quantity += purchase.getInt(2);
            money_spent += spent;
        }
        List<Map.Entry<String, double[]>> entries = new ArrayList<>(per_card.entrySet());
        entries.sort(Comparator.comparingDouble(entry -> -entry.getValue()[1]));
        JSONArray cards = new JSONArray();
        for (Map.Entry<String, double[]> entry : entries) {
            cards.put(new JSONObject()
                    .put("card_name", entry.getKey())
                    .put("quantity", (int) entry.getValue()[0])
                    .put("money_spent", Math.round(entry.getValue()[1] * 100) / 100.0));
        }
        JSONObject totals = new JSONObject().put("quantity", (int) quantity).put("money_spent", Math.round(money_spent * 100) / 100.0);
        return new JSONObject().put("totals", totals).put("cards", cards);
    }

    /**
     * Daily prices of the print over the last 21 days, newest first: today's prices, and before
     * them a straight line back to where shift_21 says they were 21 days ago.
     */
    private JSONArray priceHistory(String print_tag, String rarity) throws JSONException {
        for (JSONArray print : allPrints().keySet()) {
            if (print.getString(1).equals(print_tag) && print.getString(2).equals(rarity)) {
                JSONArray history = new JSONArray();
                LocalDate today = LocalDate.now();
                double shift = print.getDouble(6);
                for (int day = 0; day <= HISTORY_DAYS; day++) {
                    // The share of today's price this day had
                    double factor = (1 + shift * (HISTORY_DAYS - day) / HISTORY_DAYS) / (1 + shift);
                    history.put(new JSONObject()
                            .put("date", today.minusDays(day).toString())
                            .put("low", Math.round(print.getDouble(3) * factor * 100) / 100.0)
                            .put("high", Math.round(print.getDouble(4) * factor * 100) / 100.0)
                            .put("average", Math.round(print.getDouble(5) * factor * 100) / 100.0));
                }
                return history;
            }
        }
        return null;
    }

    // Static files

    private byte[] staticFile(String file) throws JSONException, IOException {
        if (file.matches("(monster|spell|trap)_cards\\.json")) {
            return cardList(file.substring(0, file.indexOf('_'))).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (file.equals("card_sets.json")) {
            List<String> sets = new ArrayList<>();
            for (Iterator<String> it = data.getJSONObject("sets").keys(); it.hasNext(); ) {
                sets.add(it.next());
            }
            Collections.sort(sets);
            return new JSONArray(sets).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (file.startsWith("card_images/") && file.endsWith(".jpg")) {
            String image = file.substring(12, file.length() - 4);
            boolean thumbnail = image.endsWith("_mobile_thumb");
            image = thumbnail ? image.substring(0, image.length() - 13) : image;
            for (String name : cardNames()) {
                if (imageName(name).equals(image)) {
                    return placeholder(name, thumbnail ? 59 : 236, thumbnail ? 86 : 344);
                }
            }
        }
        if (file.startsWith("set_images/") && file.endsWith(".jpg")) {
            String image = file.substring(11, file.length() - 4);
            for (Iterator<String> it = data.getJSONObject("sets").keys(); it.hasNext(); ) {
                String name = it.next();
                if (imageName(name).equals(image)) {
                    return placeholder(name, 100, 100);
                }
            }
        }
        return null;
    }

    /**
     * A card list file: cards of the type grouped by first letter, each group with its sorted
     * "__keys__" and an object per card.
     */
    private JSONObject cardList(String card_type) throws JSONException {
        JSONObject list = new JSONObject();
        for (String name : cardNames()) {
            JSONObject card = cards().getJSONObject(name);
            if (!card.getString("card_type").equals(card_type)) {
                continue;
            }
            String letter = name.substring(0, 1).toUpperCase();
            if (!list.has(letter)) {
                list.put(letter, new JSONObject().put("__keys__", new JSONArray()));
            }
            JSONObject entry = new JSONObject();
            for (String field : card_type.equals("monster")
                    ? new String[]{"atk", "def", "level", "text", "family", "type"}
                    : new String[]{"text", "property"}) {
                entry.put(field, card.getString(field));
            }
            list.getJSONObject(letter).put(name, entry);
            list.getJSONObject(letter).getJSONArray("__keys__").put(name);
        }
        return list;
    }

    /** The app's image file name for a card or set name. */
    private static String imageName(String name) {
        return name.replaceAll("[ \\-/!\":|]", "_");
    }

    /** A plain JPEG of one colour, taken from the name. */
    private static byte[] placeholder(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // HTTP helpers

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String content_type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", content_type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
