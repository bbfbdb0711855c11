/*
 * Stand-in for Facebook's Graph API (test-side code, not part of the app), over HTTP on 127.0.0.1, in
 * memory: the OAuth2 sign-in and the calls the app makes once signed in. Apps (id and secret) and
 * users are added by tests.
 *   GET  /v5.0.1/oauth/authorize   the sign-in page; with the form's login and password of a known
 *        user and a known client_id it redirects (302) to redirect_uri?code=&state=, else 401
 *   POST /v5.0.1/oauth/access_token   client_id, client_secret, code, redirect_uri: a token as JSON
 *        {access_token, token_type, expires_in} for the code issued to that app and redirect_uri;
 *        otherwise 400 {"error": {...}}
 *   GET  /v5.0.1/me (Bearer token)   {id, name} of the token's user, or 401
 *   GET  /v5.0.1/me/accounts (Bearer token)   the user's pages {data: [{id, name, access_token}]}, or 401
 *   GET  /v5.0.1/search?q=&type=page (Bearer token)   all users' pages whose name holds q (any case) {data: [{id, name}]},
 *        or 401
 */
package stubs.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.http.Loopback;

public final class FacebookStandIn {

    private static final String V = "/v5.0.1";

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pages = new ConcurrentHashMap<>();
    /** Code: app id, redirect uri, user. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Access tokens granted, to their user. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1; returns its base address. */
    public synchronized String start() throws IOException {
        server = Loopback.serve(ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 500, String.valueOf(e));
            }
        }, null);
        return Loopback.url(server);
    }

    public void addApp(String id, String secret) {
        apps.put(id, secret);
    }

    public void addUser(String name, String password, String... pageNames) {
        passwords.put(name, password);
        List<String> list = new ArrayList<>();
        for (String p : pageNames) list.add(p);
        pages.put(name, list);
    }

    /** The id the provider gives the page of that name. */
    public static String pageId(String name) {
        return Integer.toString(Math.abs(name.hashCode()));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(V + "/oauth/authorize")) {
            // Unlike Facebook, whose OAuth dialog signs the user in on its own login page and may
            // ask for consent, this stub reads login and password straight from the query string
            // and redirects at once.
            Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
            String login = q.get("login");
            if (!apps.containsKey(String.valueOf(q.get("client_id"))) || login == null
                    || !String.valueOf(q.get("password")).equals(passwords.get(login))) {
                reply(ex, 401, "<p>Wrong login or password</p>");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {q.get("client_id"), q.get("redirect_uri"), login});
            String redirect = q.get("redirect_uri");
            ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + java.net.URLEncoder.encode(String.valueOf(q.get("state")), StandardCharsets.UTF_8));
            reply(ex, 302, "");
        } else if (path.equals(V + "/oauth/access_token")) {
            Map<String, String> f;
            try (InputStream in = ex.getRequestBody()) {
                f = Loopback.form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String[] issued = codes.remove(String.valueOf(f.get("code")));
            String id = f.get("client_id");
            if (issued == null || !issued[0].equals(id) || !String.valueOf(issued[1]).equals(f.get("redirect_uri"))
                    || !String.valueOf(apps.get(id)).equals(f.get("client_secret"))) {
                JsonObject error = new JsonObject();
                error.addProperty("message", "Error validating verification code or client secret.");
                error.addProperty("type", "OAuthException");
                JsonObject body = new JsonObject();
                body.add("error", error);
                reply(ex, 400, body.toString());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, issued[2]);
            JsonObject body = new JsonObject();
            body.addProperty("access_token", token);
            body.addProperty("token_type", "bearer");
            body.addProperty("expires_in", 5183944);
            reply(ex, 200, body.toString());
        } else if (path.equals(V + "/me") || path.equals(V + "/me/accounts") || path.equals(V + "/search")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (user == null) {
                reply(ex, 401, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                return;
            }
            JsonObject body = new JsonObject();
            if (path.endsWith("/search")) {
                Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
                String text = String.valueOf(q.get("q")).toLowerCase(java.util.Locale.ROOT);
                JsonArray data = new JsonArray();
                for (List<String> owned : pages.values()) {
                    for (String p : owned) {
                        if ("page".equals(q.get("type")) && p.toLowerCase(java.util.Locale.ROOT).contains(text)) {
                            JsonObject page = new JsonObject();
                            page.addProperty("id", pageId(p));
                            page.addProperty("name", p);
                            data.add(page);
                        }
                    }
                }
                body.add("data", data);
            } else if (path.endsWith("/me")) {
                // The user id is worked from the name's hash, so the same name always gives the
                // same id, whereas Facebook assigns its own ids.
                body.addProperty("id", Integer.toString(Math.abs(user.hashCode())));
                body.addProperty("name", user);
            } else {
                JsonArray data = new JsonArray();
                for (String p : pages.get(user)) {
                    JsonObject page = new JsonObject();
                    page.addProperty("id", pageId(p));
                    page.addProperty("name", p);
                    // Each call mints a fresh random page token that is never put in tokens, so
                    // this stub answers 401 when it is used. Facebook's page tokens can be used to
                    // call the API as that page.
                    page.addProperty("access_token", UUID.randomUUID().toString());
                    data.add(page);
                }
                body.add("data", data);
            }
            reply(ex, 200, body.toString());
        } else {
            reply(ex, 404, "{\"error\":{\"message\":\"Unknown path\"}}");
        }
    }


    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
