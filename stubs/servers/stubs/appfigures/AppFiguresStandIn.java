/*
 * Stand-in for the AppFigures API (test-side code, not part of the app), on 127.0.0.1, in memory:
 * its OAuth 1.0a sign-in under /v2/oauth (see OAuth1StandIn) and the account root (/v2), which
 * answers the access token's user, 401 for an unknown token.
 */
package stubs.appfigures;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import stubs.oauth1.OAuth1StandIn;

public final class AppFiguresStandIn extends OAuth1StandIn {

    public AppFiguresStandIn() {
        super("/v2/oauth");
    }

    @Override
    protected void api(HttpExchange ex, String path, String email) throws IOException {
        if (!path.equals("/v2") && !path.equals("/v2/")) {
            reply(ex, 404, "text/plain", "Not found: " + path);
            return;
        }
        JsonObject root = new JsonObject();
        if (email == null) {
            root.addProperty("status", "401");
            root.addProperty("message", "Invalid token");
            reply(ex, 401, "application/json", root.toString());
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", userIds.get(email));
        user.addProperty("email", email);
        root.addProperty("status", "200");
        root.add("user", user);
        reply(ex, 200, "application/json", root.toString());
    }
}
