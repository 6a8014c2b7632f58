/*
 * Stand-in for the two web services the app names, which can't be reached here: a small HTTP
 * server on loopback, reached through AndroidNetworking.BASE_URL_PROPERTY. It serves
 * GET /latest?base=XXX, one day's exchange rates recomputed against XXX, from a data file such as
 * stubs/rates.json, and GET /public?command=returnTicker, each pair's latest trade, from a data
 * file such as stubs/trades.csv (pair,epoch seconds,price a line).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer server;
    private final Map<String, Double> rates = new HashMap<>();
    private final String date;
    private final List<String> trades;

    /** Port 0 takes a free one; port() tells which. */
    public StubServer(int port, File ratesFile, File tradesFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(ratesFile.toPath()), StandardCharsets.UTF_8));
        JSONObject given = data.getJSONObject("rates");
        for (Iterator<String> codes = given.keys(); codes.hasNext(); ) {
            String code = codes.next();
            rates.put(code, given.getDouble(code));
        }
        rates.put(data.getString("base"), 1.0);
        date = data.getString("date");
        trades = Files.readAllLines(tradesFile.toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                try {
                    answer(exchange, exchange.getHttpContext().getPath().equals("/latest")
                            ? latest(query.get("base")) : ticker(query.get("command")));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        };
        server.createContext("/latest", handler);
        server.createContext("/public", handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The data's rates against the given base, which itself is not listed; null if unknown. */
    private JSONObject latest(String base) throws JSONException {
        if (!rates.containsKey(base)) {
            return null;
        }
        JSONObject recomputed = new JSONObject();
        for (Map.Entry<String, Double> rate : rates.entrySet()) {
            if (!rate.getKey().equals(base)) {
                recomputed.put(rate.getKey(), rate.getValue() / rates.get(base));
            }
        }
        return new JSONObject().put("base", base).put("date", date).put("rates", recomputed);
    }

    /** Each pair's latest trade as {"PAIR":{"last":"price"}}; null for another command. */
    private JSONObject ticker(String command) throws JSONException {
        if (!"returnTicker".equals(command)) {
            return null;
        }
        Map<String, Long> latestTime = new HashMap<>();
        JSONObject answer = new JSONObject();
        for (String line : trades) {
            String[] trade = line.trim().split(",");
            if (trade.length == 3 && Long.parseLong(trade[1]) > latestTime.getOrDefault(trade[0], Long.MIN_VALUE)) {
                latestTime.put(trade[0], Long.parseLong(trade[1]));
                answer.put(trade[0], new JSONObject().put("last", trade[2]));
            }
        }
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /** A null body is an error answer: status 400 with {"error":...}. */
    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        int status = body == null ? 400 : 200;
        String text = body == null ? "{\"error\":\"invalid request\"}" : body.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
