/*
 * Stand-in for the outside stock-symbol suggest service that the stock widget's symbol setting
 * (pelraro/config/stock/FinanceSymbolWidgetPreference) searches, used by tests and the start runner:
 * a small HTTP server in-process on 127.0.0.1 (an ephemeral port); point "jalvazo.stock.url" at
 * start()'s result. Its own data is a small table of listed companies; the answer is worked out
 * from what is sent:
 *   GET /aq/autoc?query=&callback=   the companies whose symbol or name starts with the query,
 *        ignoring case, as JavaScript calling the callback sent:
 *        callback({"ResultSet": {"Query": query, "Result": [{symbol, name, exch, type}]}}) ("Result" empty with none)
 * It is test-side code, not part of the app.
 */
package stubs.stock;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.http.Loopback;

public final class StockSymbolStandIn {

    /** symbol, name, exchange */
    private static final String[][] COMPANIES = {
            {"AAPL", "Apple Inc.", "NMS"},
            {"AMZN", "Amazon.com, Inc.", "NMS"},
            {"MSFT", "Microsoft Corporation", "NMS"},
            {"MU", "Micron Technology, Inc.", "NMS"},
            {"IBM", "International Business Machines Corporation", "NYQ"},
            {"INTC", "Intel Corporation", "NMS"},
            {"NOK", "Nokia Corporation", "NYQ"},
    };

    private final Gson gson = new Gson();
    private HttpServer server;
    private String baseUrl;

    /** Starts the server on 127.0.0.1 with an ephemeral port and returns its base URL (no trailing slash). */
    public synchronized String start() throws IOException {
        if (server != null) return baseUrl;
        server = Loopback.serve(this::handle, null);
        baseUrl = Loopback.url(server);
        return baseUrl;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
        String query = q.getOrDefault("query", "").trim(), callback = q.get("callback");
        int status = 200;
        String body;
        if (!ex.getRequestURI().getPath().equals("/aq/autoc") || callback == null || callback.isEmpty()) {
            status = 404;
            body = "Not found";
        } else {
            List<Object> result = new ArrayList<>();
            String lower = query.toLowerCase(Locale.ROOT);
            for (String[] c : COMPANIES) {
                if (!lower.isEmpty() && (c[0].toLowerCase(Locale.ROOT).startsWith(lower) || c[1].toLowerCase(Locale.ROOT).startsWith(lower)))
                    result.add(map("symbol", c[0], "name", c[1], "exch", c[2], "type", "S"));
            }
            body = callback + "(" + gson.toJson(map("ResultSet", map("Query", query, "Result", result))) + ");";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
