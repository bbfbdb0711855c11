/*
 * Stand-in for the Twitter API (test-side code, not part of the app; TestApp starts it for the tests and the
 * start runner), on 127.0.0.1, in memory: its OAuth 1.0a sign-in under /oauth (see OAuth1StandIn) and the REST
 * calls the app makes once signed in (401 for an unknown token):
 *   GET /1.1/account/verify_credentials.json  the access token's user (its name is the part of the email before the @)
 *   GET /1.1/users/search.json?q=&page=&per_page= (or count=)  the users of its own table (USERS) whose name or
 *        screen name holds every word of q, ignoring case: that page of them (pages from 1, page 0 is the first;
 *        20 a page unless asked), as the user objects twitter4j reads; an empty list when none match
 *   GET /profile_images/{id}/{name}.png  a user's picture (profile_image_url: {name}_normal.png, twitter4j's
 *        original size drops _normal), a placeholder (stubs.art.Placeholder), no token needed
 * It starts with the client that the device's Tweets app names (twitter-client, secret t-secret) and one user
 * who signs in on its page, demo@example.com (password demo1234); tests add more clients and users.
 */
package stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import stubs.art.Placeholder;
import stubs.http.Loopback;
import stubs.oauth1.OAuth1StandIn;

public final class TwitterStandIn extends OAuth1StandIn {

    /** The Twitter users the search looks through: id, name, screen name. */
    private static final String[][] USERS = {
            {"2001", "Anna Bird", "annabird"},
            {"2002", "Annabel Lee", "annabel_lee"},
            {"2003", "Ben Harbor", "benharbor"},
            {"2004", "City Birdwatch", "citybirds"},
            {"2005", "Mountain Weather", "mountainwx"},
            {"2006", "Nora Banks", "norabanks"},
    };

    public TwitterStandIn() {
        super("/oauth");
        addClient("twitter-client", "t-secret");
        addUser(1, "demo@example.com", "demo1234");
    }

    @Override
    protected void api(HttpExchange ex, String path, String email) throws IOException {
        if (path.matches("/profile_images/\\d+/[^/]+\\.png")) {
            reply(ex, 200, "image/png", Placeholder.png(path.split("/")[2], 96, 96));
            return;
        }
        if (!path.equals("/1.1/account/verify_credentials.json") && !path.equals("/1.1/users/search.json")) {
            reply(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            return;
        }
        if (email == null) {
            reply(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        if (path.equals("/1.1/users/search.json")) {
            Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
            String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int perPage = Integer.parseInt(q.getOrDefault("per_page", q.getOrDefault("count", "20")));
            int skip = (Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))) - 1) * perPage;
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            JsonArray found = new JsonArray();
            for (String[] u : USERS) {
                String text = (u[1] + " " + u[2]).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) matches &= text.contains(word);
                if (!matches || skip-- > 0 || found.size() == perPage) continue;
                JsonObject user = user(Long.parseLong(u[0]), u[1], u[2]);
                String picture = base + "/profile_images/" + u[0] + "/" + u[2] + "_normal.png";
                user.addProperty("profile_image_url", picture);
                user.addProperty("profile_image_url_https", picture);
                found.add(user);
            }
            reply(ex, 200, "application/json", found.toString());
            return;
        }
        String name = email.substring(0, email.indexOf('@'));
        reply(ex, 200, "application/json", user(userIds.get(email), name, name).toString());
    }

    /**
     * Twitter's user objects carry many more fields, and their created_at is the account's own
     * creation time; here every user gets only these five fields and the same fixed created_at.
     */
    private static JsonObject user(long id, String name, String screenName) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("id_str", String.valueOf(id));
        user.addProperty("name", name);
        user.addProperty("screen_name", screenName);
        user.addProperty("created_at", "Mon Dec 14 20:00:00 +0000 2026");
        return user;
    }
}
