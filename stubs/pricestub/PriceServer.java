/*
 * Stand-in for the price server's histominute API (LorviRexApp's URL), which can't be reached
 * here: an HTTP server on 127.0.0.1 that computes each reply from its query. Each known pair on
 * each known exchange has its own seeded minute series; a reply holds limit + 1 points of
 * aggregate minutes each, the last ending at the current minute. An unknown pair or exchange gets
 * an error reply with no Data.
 */
package pricestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class PriceServer {
    private static final Map<String, Double> USD_PRICES = Map.of("BTC", 42000.0, "ETH", 2300.0, "LTC", 70.0);
    private static final Map<String, Double> PER_USD = Map.of("USD", 1.0, "EUR", 0.92, "GBP", 0.79);
    private static final List<String> EXCHANGES = List.of("CCCAGG", "Coinbase", "Kraken");

    /**
     * Starts the server on a free port of 127.0.0.1 and returns the histominute URL it serves.
     */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/histominute", PriceServer::histominute);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/histominute";
    }

    private static void histominute(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String parameter : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = reply(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reply(Map<String, String> query) {
        String fsym = query.getOrDefault("fsym", "");
        String tsym = query.getOrDefault("tsym", "");
        String market = query.getOrDefault("e", "CCCAGG");
        if (!USD_PRICES.containsKey(fsym) || !PER_USD.containsKey(tsym) || !EXCHANGES.contains(market)) {
            return "{\"Response\":\"Error\",\"Message\":\"No data for this pair on this exchange\"}";
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "1440"));
        int aggregate = Integer.parseInt(query.getOrDefault("aggregate", "1"));
        double base = USD_PRICES.get(fsym) * PER_USD.get(tsym);
        long seed = (fsym + "/" + tsym + "/" + market).hashCode();
        long now = System.currentTimeMillis() / 60000;

        StringBuilder data = new StringBuilder();
        for (int i = 0; i <= limit; i++) {
            long last = now - (long) (limit - i) * aggregate;
            long first = last - aggregate + 1;
            double open = price(base, seed, first);
            double high = open;
            double low = open;
            double close = open;
            for (long minute = first + 1; minute <= last; minute++) {
                close = price(base, seed, minute);
                high = Math.max(high, close);
                low = Math.min(low, close);
            }
            data.append(i == 0 ? "" : ",")
                    .append("{\"time\":").append(first * 60)
                    .append(",\"open\":").append(open)
                    .append(",\"high\":").append(high)
                    .append(",\"low\":").append(low)
                    .append(",\"close\":").append(close).append('}');
        }
        // A success reply holds only Response and Data, and each point only time and four prices;
        // the public API also sends fields such as TimeTo and TimeFrom, and volumefrom and
        // volumeto for each point.
        return "{\"Response\":\"Success\",\"Data\":[" + data + "]}";
    }

    /**
     * The pair's price in one minute: a daily and a 90-minute swing around base, plus noise drawn
     * from the pair's seed and the minute, rounded to cents.
     */
    private static double price(double base, long seed, long minute) {
        double swing = 0.03 * Math.sin((minute + seed) * Math.PI / 720) + 0.005 * Math.sin((minute + seed) * Math.PI / 45);
        double noise = 0.002 * new Random(seed * 1_000_003 + minute * 0x9E3779B97F4A7C15L).nextGaussian();
        return Math.round(base * (1 + swing + noise) * 100) / 100.0;
    }
}
