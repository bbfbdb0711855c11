/*
 * Stand-in for the Twitter API (test-side code, not part of the app), on 127.0.0.1, in memory: its
 * OAuth 1.0a sign-in under /oauth (see OAuth1StandIn) and the REST call the app makes once signed in,
 * /1.1/account/verify_credentials.json, which answers the access token's user (its name is the part
 * of the email before the @), 401 for an unknown token.
 */
package stubs.twitter;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import stubs.oauth1.OAuth1StandIn;

public final class TwitterStandIn extends OAuth1StandIn {

    public TwitterStandIn() {
        super("/oauth");
    }

    @Override
    protected void api(HttpExchange ex, String path, String email) throws IOException {
        if (!path.equals("/1.1/account/verify_credentials.json")) {
            reply(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            return;
        }
        if (email == null) {
            reply(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", userIds.get(email));
        user.addProperty("id_str", String.valueOf(userIds.get(email)));
        user.addProperty("name", email.substring(0, email.indexOf('@')));
        user.addProperty("screen_name", email.substring(0, email.indexOf('@')));
        user.addProperty("created_at", "Mon Dec 14 20:00:00 +0000 2026");
        reply(ex, 200, "application/json", user.toString());
    }
}
