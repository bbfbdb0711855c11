/*
 * Stand-in for the AppFigures API (test-side code, not part of the app), on 127.0.0.1, in memory:
 * its OAuth 1.0a sign-in under /v2/oauth (see OAuth1StandIn) and, for the access token's user (401 for
 * an unknown token), the account root (/v2), the stores (/v2/data/stores) and countries (/v2/data/countries)
 * the stand-in holds, and the user's products (/v2/products/mine, ?store=a;b keeps those of the stores named);
 * each list is a JSON object keyed by id (iso for countries).
 */
package stubs.appfigures;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.oauth1.OAuth1StandIn;

public final class AppFiguresStandIn extends OAuth1StandIn {

    /** The stores, by id: {id, name}. */
    public final JsonObject stores = new JsonObject();
    /** The countries, by iso: {iso, name, apple_store_no}. */
    public final JsonObject countries = new JsonObject();
    /** The users' products by email, each by id: {id, name, vendor_identifier, icon, store}. */
    private final Map<String, JsonObject> products = new ConcurrentHashMap<>();

    public AppFiguresStandIn() {
        super("/v2/oauth");
    }

    /** A product of the user's account in the store named. */
    public synchronized void addProduct(String email, String id, String name, String vendorIdentifier, String store) {
        JsonObject product = new JsonObject();
        product.addProperty("id", id);
        product.addProperty("name", name);
        product.addProperty("vendor_identifier", vendorIdentifier);
        product.addProperty("store", store);
        products.computeIfAbsent(email, e -> new JsonObject()).add(id, product);
    }

    @Override
    protected synchronized void api(HttpExchange ex, String path, String email) throws IOException {
        JsonObject root = new JsonObject();
        if (email == null) {
            root.addProperty("status", "401");
            root.addProperty("message", "Invalid token");
            reply(ex, 401, "application/json", root.toString());
            return;
        }
        if (path.equals("/v2/data/stores")) {
            reply(ex, 200, "application/json", stores.toString());
        } else if (path.equals("/v2/data/countries")) {
            reply(ex, 200, "application/json", countries.toString());
        } else if (path.equals("/v2/products/mine")) {
            String query = ex.getRequestURI().getRawQuery();
            String filter = query == null || !query.startsWith("store=") ? null : URLDecoder.decode(query.substring(6).split("&")[0], StandardCharsets.UTF_8);
            List<String> wanted = filter == null ? null : Arrays.asList(filter.split(";"));
            JsonObject mine = new JsonObject();
            JsonObject all = products.getOrDefault(email, new JsonObject());
            for (String id : all.keySet()) {
                if (wanted == null || wanted.contains(all.getAsJsonObject(id).get("store").getAsString())) mine.add(id, all.get(id));
            }
            reply(ex, 200, "application/json", mine.toString());
        } else if (path.equals("/v2") || path.equals("/v2/")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", userIds.get(email));
            user.addProperty("email", email);
            root.addProperty("status", "200");
            root.add("user", user);
            reply(ex, 200, "application/json", root.toString());
        } else {
            reply(ex, 404, "text/plain", "Not found: " + path);
        }
    }
}
