/*
 * The OAuth 1.0a sign-in of a provider's stand-in (test-side code, not part of the app), over HTTP on
 * 127.0.0.1, in memory; each provider's stand-in adds its API (api(...)). Clients (consumer key and
 * secret) and users are added by the provider's stand-in (what it starts with) and by tests. The
 * request-token call needs a known consumer key; the authorize page is where the user signs in
 * (authorize?oauth_token= shows its form, which the browser submits as GET
 * authorize?oauth_token=&email=&password=): known credentials redirect to the client's callback with a
 * verifier, others get 401 and the form again; the access-token call grants a token only for the
 * temporary token and verifier issued together. Signatures are not checked.
 */
package stubs.oauth1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.http.Loopback;

public abstract class OAuth1StandIn {

    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String oauthPath;
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The users' ids, by email. */
    protected final Map<String, Long> userIds = new ConcurrentHashMap<>();
    /** Temporary token: its callback, then (once the user signed in) its verifier and user. */
    private final Map<String, String[]> temporary = new ConcurrentHashMap<>();
    /** Access tokens granted, to their user's email. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** oauthPath: where request_token, authorize and access_token are (e.g. "/oauth"). */
    protected OAuth1StandIn(String oauthPath) {
        this.oauthPath = oauthPath;
    }

    /** Starts on a free port of 127.0.0.1; returns its base address. */
    public synchronized String start() throws IOException {
        server = Loopback.serve(ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        }, null);
        return Loopback.url(server);
    }

    public void addClient(String consumerKey, String consumerSecret) {
        clients.put(consumerKey, consumerSecret);
    }

    public void addUser(long id, String email, String password) {
        passwords.put(email, password);
        userIds.put(email, id);
    }

    /** Answers a call of the provider's API from the user the access token was granted to (null: unknown token). */
    protected abstract void api(HttpExchange ex, String path, String user) throws IOException;

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> oauth = oauthParams(ex);
        if (path.equals(oauthPath + "/request_token")) {
            if (!clients.containsKey(String.valueOf(oauth.get("oauth_consumer_key")))) {
                reply(ex, 401, "text/plain", "Unknown consumer key");
                return;
            }
            String token = UUID.randomUUID().toString();
            temporary.put(token, new String[] {oauth.get("oauth_callback"), null, null});
            reply(ex, 200, "application/x-www-form-urlencoded",
                    "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if (path.equals(oauthPath + "/authorize")) {
            Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
            String[] pending = temporary.get(String.valueOf(q.get("oauth_token")));
            String email = q.get("email");
            if (pending == null || email == null || !String.valueOf(q.get("password")).equals(passwords.get(email))) {
                // The sign-in page: its form sends the token back with the email and password.
                reply(ex, pending != null && email == null ? 200 : 401, "text/html", "<html><body><form method=\"get\">"
                        + (email == null ? "" : "<p>Invalid email or password</p>") + "<input type=\"hidden\" name=\"oauth_token\" value=\""
                        + (pending == null ? "" : q.get("oauth_token")) + "\"><input name=\"email\"><input name=\"password\" type=\"password\"></form></body></html>");
                return;
            }
            pending[1] = UUID.randomUUID().toString();
            pending[2] = email;
            ex.getResponseHeaders().add("Location", pending[0] + (pending[0].contains("?") ? "&" : "?")
                    + "oauth_token=" + URLEncoder.encode(q.get("oauth_token"), StandardCharsets.UTF_8) + "&oauth_verifier=" + pending[1]);
            reply(ex, 302, "text/html", "");
        } else if (path.equals(oauthPath + "/access_token")) {
            String[] pending = temporary.get(String.valueOf(oauth.get("oauth_token")));
            // Under OAuth 1.0a the provider also checks that this request is signed with the
            // consumer secret and the temporary token's secret, and that it comes from the client
            // the temporary token was issued to; here only the verifier and some known consumer
            // key are checked, and the token secrets handed out are never kept.
            if (pending == null || pending[1] == null || !pending[1].equals(oauth.get("oauth_verifier"))
                    || !clients.containsKey(String.valueOf(oauth.get("oauth_consumer_key")))) {
                reply(ex, 401, "text/plain", "Invalid or expired token");
                return;
            }
            temporary.remove(oauth.get("oauth_token"));
            String token = UUID.randomUUID().toString();
            tokens.put(token, pending[2]);
            reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
        } else {
            api(ex, path, tokens.get(String.valueOf(oauth.get("oauth_token"))));
        }
    }

    /** The OAuth parameters of the Authorization header (and of the query, where a client puts them). */
    private static Map<String, String> oauthParams(HttpExchange ex) {
        Map<String, String> params = Loopback.form(ex.getRequestURI().getRawQuery());
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = PARAM.matcher(header);
            while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return params;
    }


    protected static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    protected static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
