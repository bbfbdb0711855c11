/*
 * Stand-in for the outside radio directory that com.solnenix.jalvazo.client.VOXRadiostationsApi
 * talks to, used by tests and the start runner: a small HTTP server in-process on 127.0.0.1 (an
 * ephemeral port); point the system property "jalvazo.radio.url" at start()'s result. Countries,
 * genres and stations live in memory: it starts with a few of each (Italy, Japan and Brazil; Jazz,
 * Classical and News), tests add more through the public add methods, and every answer is computed
 * from the request:
 *   GET /countries                 -> [{id, code, name, artwork}]
 *   GET /genres                    -> [{id, name, artwork}]
 *   GET /stations?search=&country=&genre=&offset=&limit=
 *                                  -> [{id, name, genres, url}], url being the playlist below
 *   GET /stations/{id}/playlist    -> text/plain, the station's stream URLs one per line
 * It is test-side code, not part of the app.
 */
package stubs.radio;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.http.Loopback;

public final class RadioDirectoryStandIn {

    public static final class Station {
        public final int id;
        public final String name;
        public final int countryId;
        public final List<Integer> genreIds = new ArrayList<>();
        public final List<String> streams = new ArrayList<>();

        Station(int id, String name, int countryId) { this.id = id; this.name = name; this.countryId = countryId; }
    }

    private final Gson gson = new Gson();
    private final Map<Integer, Map<String, Object>> countries = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> genres = new LinkedHashMap<>();
    private final Map<Integer, Station> stations = new LinkedHashMap<>();
    private int nextStationId = 1;
    private HttpServer server;
    private String baseUrl;

    /** Starts the server on 127.0.0.1 with an ephemeral port and returns its base URL (no trailing slash). */
    public synchronized String start() throws IOException {
        if (server != null) return baseUrl;
        server = Loopback.serve(this::handle, null);
        baseUrl = Loopback.url(server);
        startingState();
        return baseUrl;
    }

    /** What the directory starts with: three countries, three genres and a few stations (streams on this machine's port 9). */
    private void startingState() {
        addCountry(380, "IT", "Italy");
        addCountry(392, "JP", "Japan");
        addCountry(76, "BR", "Brazil");
        addGenre(1, "Jazz");
        addGenre(2, "Classical");
        addGenre(3, "News");
        addStation("Roma Jazz", 380, List.of("http://127.0.0.1:9/roma-jazz.mp3"), 1);
        addStation("Milano Classica", 380, List.of("http://127.0.0.1:9/milano-classica.mp3"), 2);
        addStation("Tokyo News", 392, List.of("http://127.0.0.1:9/tokyo-news.mp3"), 3);
        addStation("Osaka Jazz", 392, List.of("http://127.0.0.1:9/osaka-jazz.mp3"), 1);
        addStation("Rio Classica", 76, List.of("http://127.0.0.1:9/rio-classica.mp3"), 2);
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
    }

    /** id is the ISO 3166-1 numeric code (840 for the USA), code the two-letter one. */
    public synchronized void addCountry(int id, String code, String name) {
        countries.put(id, map("id", id, "code", code, "name", name, "artwork", null));
    }

    public synchronized void addGenre(int id, String name) {
        genres.put(id, map("id", id, "name", name, "artwork", null));
    }

    /** Adds a station with its stream URLs; genreIds must name added genres. */
    public synchronized Station addStation(String name, int countryId, List<String> streams, int... genreIds) {
        Station s = new Station(nextStationId++, name, countryId);
        s.streams.addAll(streams);
        for (int g : genreIds) s.genreIds.add(g);
        stations.put(s.id, s);
        return s;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (!"GET".equals(ex.getRequestMethod())) { status = 405; body = "{}"; }
                else if (path.equals("/countries")) body = gson.toJson(countries.values());
                else if (path.equals("/genres")) body = gson.toJson(genres.values());
                else if (path.equals("/stations")) body = gson.toJson(search(q));
                else if (path.matches("/stations/\\d+/playlist") && stations.containsKey(Integer.parseInt(path.split("/")[2]))) {
                    type = "text/plain; charset=utf-8";
                    body = String.join("\n", stations.get(Integer.parseInt(path.split("/")[2])).streams) + "\n";
                } else { status = 404; body = "{}"; }
            }
        } catch (NumberFormatException e) {
            status = 400; body = "{}";
        }
        byte[] raw = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, raw.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(raw); }
    }

    /** Stations whose name or a genre name contains search (ignoring case), in country and genre. */
    private List<Map<String, Object>> search(Map<String, String> q) {
        String text = q.get("search") == null ? "" : q.get("search").toLowerCase(Locale.ROOT);
        Integer country = q.containsKey("country") ? Integer.valueOf(q.get("country")) : null;
        Integer genre = q.containsKey("genre") ? Integer.valueOf(q.get("genre")) : null;
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Station s : stations.values()) {
            if (country != null && s.countryId != country) continue;
            if (genre != null && !s.genreIds.contains(genre)) continue;
            List<String> names = new ArrayList<>();
            for (int g : s.genreIds) if (genres.containsKey(g)) names.add((String) genres.get(g).get("name"));
            String genreText = String.join(", ", names);
            if (!s.name.toLowerCase(Locale.ROOT).contains(text) && !genreText.toLowerCase(Locale.ROOT).contains(text)) continue;
            out.add(map("id", s.id, "name", s.name, "genres", genreText, "url", baseUrl + "/stations/" + s.id + "/playlist"));
        }
        return out.subList(Math.min(offset, out.size()), (int) Math.min((long) offset + limit, out.size()));
    }

}
