/*
 * Stand-in for the two outside weather services whose city searches the weather widgets' settings
 * make, used by tests and the start runner: a small HTTP server in-process on 127.0.0.1 (an
 * ephemeral port); point "jalvazo.worldweatheronline.url" (pelraro/config/weather/CityWidgetPreference)
 * and "jalvazo.weather.url" (JalvaZoCityWidgetPreference) at start()'s result. Its own data is a
 * small table of cities; every answer is worked out from the query sent:
 *   GET /premium/v1/search.ashx?q=   World Weather Online's location search: the cities whose name
 *        starts with q, {"search_api": {"result": [{areaName: [{value}], region: [{value}], country: [{value}]}]}},
 *        or, with none, {"data": {"error": [{"message"}]}}
 *   GET /api/v1/lookup/city?name=    (X-Api-Key header required, else 401) the maker's weather API:
 *        [{id, name, country, country_name, location: {lat, lon}, subdivision1}], [] with none
 * It is test-side code, not part of the app.
 */
package stubs.weather;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.http.Loopback;

public final class WeatherStandIn {

    /** name, region, country name, country code, latitude, longitude */
    private static final String[][] CITIES = {
            {"Paris", "Ile-de-France", "France", "FR", "48.857", "2.352"},
            {"Paris", "Texas", "United States of America", "US", "33.661", "-95.556"},
            {"London", "City of London, Greater London", "United Kingdom", "GB", "51.517", "-0.106"},
            {"London", "Ontario", "Canada", "CA", "42.983", "-81.250"},
            {"Riga", "Riga", "Latvia", "LV", "56.950", "24.100"},
            {"Rome", "Lazio", "Italy", "IT", "41.900", "12.483"},
            {"Berlin", "Berlin", "Germany", "DE", "52.517", "13.400"},
            {"Prague", "Prague", "Czech Republic", "CZ", "50.083", "14.467"},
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
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
        int status = 200;
        Object body;
        if (path.equals("/premium/v1/search.ashx")) {
            List<Object> result = new ArrayList<>();
            for (String[] c : matching(q.get("q"))) result.add(map("areaName", List.of(map("value", c[0])),
                    "region", List.of(map("value", c[1])), "country", List.of(map("value", c[2])), "latitude", c[4], "longitude", c[5]));
            body = result.isEmpty() ? map("data", map("error", List.of(map("message", "Unable to find any matching weather location to the query submitted!"))))
                    : map("search_api", map("result", result));
        } else if (path.equals("/api/v1/lookup/city")) {
            List<Object> result = new ArrayList<>();
            for (String[] c : matching(q.get("name"))) result.add(map("id", Arrays.asList(CITIES).indexOf(c) + 1, "name", c[0], "country", c[3],
                    "country_name", c[2], "location", map("lat", Double.valueOf(c[4]), "lon", Double.valueOf(c[5])), "subdivision1", c[1]));
            String key = ex.getRequestHeaders().getFirst("X-Api-Key");
            if (key == null || key.isEmpty()) { status = 401; body = map("error", "API key required"); } else body = result;
        } else {
            status = 404;
            body = map("error", "not found");
        }
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    /** The cities whose name starts with the query, ignoring case (none for a missing query). */
    private static List<String[]> matching(String query) {
        List<String[]> out = new ArrayList<>();
        if (query != null && !query.trim().isEmpty())
            for (String[] c : CITIES) if (c[0].toLowerCase(Locale.ROOT).startsWith(query.trim().toLowerCase(Locale.ROOT))) out.add(c);
        return out;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
