/*
 * Stand-in for the OAuth2 sign-in providers the widget settings sign in to (a widget's own OAuth2
 * provider, GitHub, Google's accounts and token endpoints, a device-flow provider), used by tests and
 * the start runner: a small HTTP server in-process on 127.0.0.1 (an ephemeral port). It starts with
 * the Google client that the device's Calendar app names (google-client) and one user,
 * demo@example.com (password demo1234), with two calendars and an Analytics profile; tests add more
 * clients and users. Codes and tokens are made per request and kept in memory. Every answer is
 * computed from what is sent:
 *   GET  .../authorize or .../auth   the provider's sign-in page; with the page's form fields
 *        (login, password) of a known user and a known client_id it redirects (302) to
 *        redirect_uri with ?code=&state= (response_type=code) or #access_token=&state= (token);
 *        otherwise it answers the page again (200)
 *   POST .../token or .../access_token   grant_type=authorization_code (code, client_id, redirect_uri, the client's
 *        secret in the body or Basic header), refresh_token, or the device-code grant: a token
 *        as JSON {access_token, refresh_token, token_type, expires_in}; refused with 400
 *        {"error": ...} (invalid_client, invalid_grant, authorization_pending, ...)
 *   POST .../device/code   client_id, scope: {device_code, user_code, verification_url,
 *        expires_in, interval}; GET .../device?user_code=&login=&password= approves it
 *   GET  .../tokeninfo?access_token=   {aud, scope, email, expires_in} or 400
 *   GET  .../userinfo (Bearer token)   {email, name} or 401
 *   DELETE /applications/{client_id}/tokens/{token}   (Basic client credentials) revokes: 204, or
 *        401/404; GET or POST .../revoke?token= revokes: 200, or 400
 *   GET  /analytics/v3/management/accountSummaries (Bearer token)   the Analytics accounts, web properties and
 *        profiles added for the token's user, {items: [{id, name, webProperties: [{id, name, profiles: [...]}]}]}
 *   GET  /analytics/v3/management/accounts/{a}/webproperties/{w}/profiles/{p}/goals   that profile's goals
 *        added for the token's user, {items: [{id, name}]}; both 401 for an unknown token
 *   GET  /calendar/v3/users/me/calendarList (Bearer token)   the Google calendars added for the token's user,
 *        {items: [{id, summary}]} (empty when none); 401 for an unknown token
 * It is test-side code, not part of the app.
 */
package stubs.oauth;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.http.Loopback;

public final class OAuthProviderStandIn {

    /** A token the provider granted. */
    public static final class Token {
        public final String accessToken;
        public final String refreshToken;
        public final String clientId;
        public final String login;
        public final String scope;

        Token(String clientId, String login, String scope) {
            // Tokens here never lapse: expires_in is always reported as 3600, yet a token stays
            // valid until it is revoked or refreshed, whereas a real provider stops accepting an
            // access token once it has expired.
            this.accessToken = "at-" + UUID.randomUUID();
            this.refreshToken = "rt-" + UUID.randomUUID();
            this.clientId = clientId;
            this.login = login;
            this.scope = scope;
        }
    }

    private static final class Grant {
        final String clientId;
        final String login;
        final String redirectUri;
        final String scope;

        Grant(String clientId, String login, String redirectUri, String scope) {
            this.clientId = clientId;
            this.login = login;
            this.redirectUri = redirectUri;
            this.scope = scope;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    /** device_code -> the grant once its user code was approved (null until then). */
    private final Map<String, Grant> devices = new HashMap<>();
    private final Map<String, String> userCodes = new HashMap<>();
    private final Map<String, String> deviceClients = new HashMap<>();
    /** The tokens the provider holds as valid, by access token. */
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    /** The Analytics profiles by user: {account id, name, web property id, name, profile id, name}. */
    private final Map<String, List<String[]>> profiles = new HashMap<>();
    /** The Analytics goals by user: {account id, web property id, profile id, goal id, name}. */
    private final Map<String, List<String[]>> goals = new HashMap<>();
    /** The Google calendars by user: {id, summary}. */
    private final Map<String, List<String[]>> calendars = new HashMap<>();
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = new ArrayList<>();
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

    /**
     * What the provider starts with: the Google client of the device's Calendar app (its sign-in setting names it),
     * and a user who signs in on the provider's page, with two calendars and an Analytics profile.
     */
    private void startingState() {
        addClient("google-client", "g-secret");
        addUser("demo@example.com", "demo1234");
        addCalendar("demo@example.com", "demo@example.com", "Demo");
        addCalendar("demo@example.com", "holidays@group.calendar", "Holidays");
        addAnalyticsProfile("demo@example.com", "100", "Demo shop", "UA-100-1", "shop.example", "200", "All web site data");
    }

    public synchronized void addClient(String id, String secret) {
        clients.put(id, secret);
    }

    public synchronized void addUser(String login, String password) {
        users.put(login, password);
    }

    /** An Analytics profile the user can see, with its account and web property (ids and names, in that order). */
    public synchronized void addAnalyticsProfile(String login, String... idsAndNames) {
        profiles.computeIfAbsent(login, k -> new ArrayList<>()).add(idsAndNames);
    }

    /** A goal of the user's Analytics profile: account, web property and profile ids, the goal's id and name. */
    public synchronized void addAnalyticsGoal(String login, String... idsAndName) {
        goals.computeIfAbsent(login, k -> new ArrayList<>()).add(idsAndName);
    }

    /** A calendar in the user's Google calendar list. */
    public synchronized void addCalendar(String login, String id, String summary) {
        calendars.computeIfAbsent(login, k -> new ArrayList<>()).add(new String[] {id, summary});
    }

    /** A token the provider grants the client for the user, as an earlier sign-in would have. */
    public synchronized Token grant(String clientId, String login, String scope) {
        Token t = new Token(clientId, login, scope);
        tokens.put(t.accessToken, t);
        return t;
    }

    /** The user's sign-in on the provider's page: the page's address with the form's fields added. */
    public static String signIn(String pageUrl, String login, String password) {
        return pageUrl + (pageUrl.contains("?") ? "&" : "?") + "login=" + enc(login) + "&password=" + enc(password);
    }

    /** The user code of a pending device authorization, for the user to approve. */
    public synchronized String pendingUserCode() {
        for (Map.Entry<String, String> e : userCodes.entrySet()) {
            if (devices.get(e.getValue()) == null) return e.getKey();
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String type = "application/json; charset=utf-8";
        String body;
        String location = null;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            q.putAll(Loopback.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] basic = basic(ex.getRequestHeaders().getFirst("Authorization"));
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : q.get("access_token");
        synchronized (this) {
            requests.add(method + " " + path);
            if (path.startsWith("/analytics/v3/management/")) {
                Token t = bearer == null ? null : tokens.get(bearer);
                status = t == null ? 401 : 200;
                body = t == null ? gson.toJson(map("error", map("code", 401, "message", "Invalid Credentials"))) : analytics(path, t.login);
                if (body == null) { status = 404; body = gson.toJson(map("error", map("code", 404, "message", "Not found"))); }
            } else if (path.equals("/calendar/v3/users/me/calendarList")) {
                Token t = bearer == null ? null : tokens.get(bearer);
                List<Object> items = new ArrayList<>();
                if (t != null) for (String[] c : calendars.getOrDefault(t.login, List.of())) items.add(map("kind", "calendar#calendarListEntry", "id", c[0], "summary", c[1]));
                status = t == null ? 401 : 200;
                body = gson.toJson(t == null ? map("error", map("code", 401, "message", "Invalid Credentials")) : map("kind", "calendar#calendarList", "items", items));
            } else if (path.matches("/applications/[^/]+/tokens?/[^/]+") && "DELETE".equals(method)) {
                String[] parts = path.split("/");
                String client = parts[2];
                Token t = tokens.get(parts[4]);
                if (basic == null || !client.equals(basic[0]) || !basic[1].equals(clients.get(client))) {
                    status = 401; body = error("bad_credentials");
                } else if (t == null || !t.clientId.equals(client)) {
                    status = 404; body = error("not_found");
                } else {
                    tokens.remove(parts[4]);
                    status = 204; body = "";
                }
            } else if (path.endsWith("/revoke")) {
                status = tokens.remove(q.get("token")) != null ? 200 : 400;
                body = status == 200 ? "{}" : error("invalid_token");
            } else if (path.endsWith("/device/code")) {
                if (!clients.containsKey(q.get("client_id"))) {
                    status = 401; body = error("invalid_client");
                } else {
                    String device = "dc-" + UUID.randomUUID();
                    String user = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                    // Device codes never lapse here despite the expires_in of 1800, and polling
                    // faster than the interval never gets slow_down; RFC 8628 providers return
                    // expired_token after the lifetime and can answer slow_down.
                    devices.put(device, null);
                    userCodes.put(user, device);
                    deviceClients.put(device, q.get("client_id") + " " + (q.get("scope") == null ? "" : q.get("scope")));
                    status = 200;
                    body = gson.toJson(map("device_code", device, "user_code", user, "verification_url", baseUrl + "/device",
                            "verification_uri", baseUrl + "/device", "expires_in", 1800, "interval", 1));
                }
            } else if (path.endsWith("/device")) {
                String device = userCodes.get(q.get("user_code"));
                type = "text/html; charset=utf-8";
                if (device != null && devices.get(device) == null && known(q.get("login"), q.get("password"))) {
                    String[] cs = deviceClients.get(device).split(" ", 2);
                    devices.put(device, new Grant(cs[0], q.get("login"), null, cs[1]));
                    status = 200; body = "<html><body>Device signed in</body></html>";
                } else {
                    status = 200; body = page("Enter the code shown on your device");
                }
            } else if (path.endsWith("/token") || path.endsWith("/access_token")) {
                status = 400;
                body = token(q, basic);
                if (!body.contains("\"error\"")) status = 200;
            } else if (path.endsWith("/tokeninfo")) {
                Token t = bearer == null ? null : tokens.get(bearer);
                status = t == null ? 400 : 200;
                // expires_in is a fixed 3600 here, whereas Google's tokeninfo reports the token's
                // remaining lifetime.
                body = t == null ? error("invalid_token") : gson.toJson(map("aud", t.clientId, "azp", t.clientId, "scope", t.scope, "email", t.login, "expires_in", 3600));
            } else if (path.endsWith("/userinfo")) {
                Token t = bearer == null ? null : tokens.get(bearer);
                status = t == null ? 401 : 200;
                body = t == null ? error("invalid_token") : gson.toJson(map("email", t.login, "name", t.login, "sub", t.login));
            } else if (path.endsWith("/authorize") || path.endsWith("/auth")) {
                String client = q.get("client_id");
                String redirect = q.get("redirect_uri");
                // Any redirect_uri is accepted for a known client, and the password arrives as
                // query parameters of this GET; a real provider checks redirect_uri against the
                // client's registered ones and takes the password only through its own sign-in
                // page.
                if (clients.containsKey(client) && redirect != null && known(q.get("login"), q.get("password"))) {
                    status = 302; body = "";
                    String state = q.get("state") == null ? "" : "state=" + enc(q.get("state"));
                    // Any response_type other than token gets a code here, a missing one included,
                    // whereas RFC 6749 answers an unsupported one with unsupported_response_type.
                    if ("token".equals(q.get("response_type"))) {
                        Token t = new Token(client, q.get("login"), q.get("scope"));
                        tokens.put(t.accessToken, t);
                        location = redirect + "#access_token=" + t.accessToken + "&token_type=bearer&expires_in=3600&" + state;
                    } else {
                        String code = "c-" + UUID.randomUUID();
                        codes.put(code, new Grant(client, q.get("login"), redirect, q.get("scope")));
                        location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&" + state;
                    }
                } else {
                    type = "text/html; charset=utf-8";
                    status = 200; body = page("Sign in");
                }
            } else {
                status = 404; body = error("not_found");
            }
        }
        byte[] raw = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a client would find them closed by the server after its idle time.
        ex.getResponseHeaders().set("Connection", "close");
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, raw.length == 0 ? -1 : raw.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(raw); }
    }

    /** The Analytics management API's answer from the user's profiles and goals (null: no such call). */
    private String analytics(String path, String login) {
        List<Object> items = new ArrayList<>();
        if (path.equals("/analytics/v3/management/accountSummaries")) {
            Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
            for (String[] p : profiles.getOrDefault(login, List.of())) {
                Map<String, Object> account = accounts.computeIfAbsent(p[0], id -> map("id", id, "name", p[1], "webProperties", new ArrayList<>()));
                @SuppressWarnings("unchecked") List<Map<String, Object>> properties = (List<Map<String, Object>>) account.get("webProperties");
                Map<String, Object> property = null;
                for (Map<String, Object> w : properties) if (w.get("id").equals(p[2])) property = w;
                if (property == null) properties.add(property = map("id", p[2], "name", p[3], "profiles", new ArrayList<>()));
                @SuppressWarnings("unchecked") List<Object> ps = (List<Object>) property.get("profiles");
                ps.add(map("id", p[4], "name", p[5]));
            }
            items.addAll(accounts.values());
            return gson.toJson(map("kind", "analytics#accountSummaries", "items", items));
        }
        String[] parts = path.split("/");
        if (parts.length != 11 || !"goals".equals(parts[10])) return null;
        for (String[] g : goals.getOrDefault(login, List.of())) {
            if (g[0].equals(parts[5]) && g[1].equals(parts[7]) && g[2].equals(parts[9])) items.add(map("id", g[3], "name", g[4]));
        }
        return gson.toJson(map("kind", "analytics#goals", "items", items));
    }

    /** The token endpoint's answer, or an {"error"} body. */
    private String token(Map<String, String> q, String[] basic) {
        String client = basic != null ? basic[0] : q.get("client_id");
        String secret = basic != null ? basic[1] : q.get("client_secret");
        String grantType = String.valueOf(q.get("grant_type"));
        if (!clients.containsKey(client)) return error("invalid_client");
        // A client sending a secret must send its own; the device grant and public clients may send none.
        if (secret != null && !secret.equals(clients.get(client))) return error("invalid_client");
        Grant grant;
        switch (grantType) {
            case "authorization_code":
                grant = codes.remove(q.get("code"));
                if (grant == null || !grant.clientId.equals(client)) return error("invalid_grant");
                // A token request without redirect_uri passes here, whereas RFC 6749 requires the
                // same redirect_uri at the token endpoint when the authorization request included
                // one.
                if (grant.redirectUri != null && q.containsKey("redirect_uri") && !grant.redirectUri.equals(q.get("redirect_uri"))) return error("invalid_grant");
                break;
            case "refresh_token": {
                Token old = null;
                for (Token t : tokens.values()) if (t.refreshToken.equals(q.get("refresh_token"))) old = t;
                if (old == null || !old.clientId.equals(client)) return error("invalid_grant");
                tokens.remove(old.accessToken);
                grant = new Grant(client, old.login, null, old.scope);
                break;
            }
            case "urn:ietf:params:oauth:grant-type:device_code":
            case "http://oauth.net/grant_type/device/1.0": {
                String device = q.containsKey("device_code") ? q.get("device_code") : q.get("code");
                if (!devices.containsKey(device)) return error("expired_token");
                grant = devices.get(device);
                if (grant == null) return error("authorization_pending");
                if (!grant.clientId.equals(client)) return error("invalid_grant");
                devices.remove(device);
                break;
            }
            default:
                return error("unsupported_grant_type");
        }
        Token t = new Token(client, grant.login, grant.scope);
        tokens.put(t.accessToken, t);
        return gson.toJson(map("access_token", t.accessToken, "refresh_token", t.refreshToken, "token_type", "Bearer", "expires_in", 3600));
    }

    private boolean known(String login, String password) {
        return login != null && password != null && password.equals(users.get(login));
    }

    private String error(String code) {
        return gson.toJson(map("error", code));
    }

    private static String page(String title) {
        return "<html><body><form method=\"get\"><h1>" + title + "</h1><input name=\"login\"><input name=\"password\" type=\"password\"></form></body></html>";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int i = pair.indexOf(':');
        return i < 0 ? null : new String[] {pair.substring(0, i), pair.substring(i + 1)};
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

}
