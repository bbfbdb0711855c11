/*
 * Stand-in for the maker's cloud API: the account, device, developer-icon, app-store and inbox web
 * service that com.solnenix.jalvazo.client.JalvaZoWeb talks to, and the inbox web page (/inbox). The real cloud can't be reached
 * here, so tests and the start runner run this small HTTP server in-process on 127.0.0.1 (an
 * ephemeral port) and point the app's cloud and web base URLs at start()'s result. All state
 * (accounts, devices, icons, store apps, inbox messages) lives in memory and every answer is
 * worked out from what the request sends. It starts with icon categories and a small store (categories,
 * apps with screenshots, featured lists: startingState); the store's pictures are placeholders
 * (stubs.art.Placeholder). It is test-side code, not part of the app.
 */
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.art.Placeholder;
import stubs.http.Loopback;

public final class CloudStandIn {

    /** One cloud user. Fields are public so tests can read and adjust them. */
    public static final class Account {
        public final String userId, apiKey;
        public String email, name, password;
        /** A requested, not yet confirmed e-mail change (user/changeemail). */
        public String newEmail;
        public boolean emailConfirmed, news, promotions;
        /** False until the account has answered the news and promotions question: both are then reported unknown. */
        public boolean subscriptionsAnswered;
        public final List<Connection> connections = new ArrayList<>();
        /** Arrival times (ms) of inbox messages. */
        public final List<Long> inbox = new ArrayList<>();

        Account(String userId, String apiKey) { this.userId = userId; this.apiKey = apiKey; }
    }

    /** A service connected to an account; userAuth is what DELETE user/reg sends as x-user-auth. */
    public static final class Connection {
        public final String id, title, userAuth;
        public String description;
        public final List<String> permissions = new ArrayList<>();

        Connection(String id, String title, String userAuth) { this.id = id; this.title = title; this.userAuth = userAuth; }
    }

    public static final class Device {
        public final String id, ownerEmail;
        public String sn, name, internalIp, ssid, relation = "owner";

        Device(String id, String ownerEmail) { this.id = id; this.ownerEmail = ownerEmail; }
    }

    public static final class Icon {
        public final long id;
        public final String authorEmail;
        public String name;
        public long categoryId;
        public int[][][] frames;   // [frame][y][x] ARGB colours, as the app's IconContents
        public int[] delays;       // ms per frame; empty for a single frame
        public int popularity;
        public final List<String> reports = new ArrayList<>();

        Icon(long id, String authorEmail) { this.id = id; this.authorEmail = authorEmail; }
    }

    public static final class App {
        public final String pkg;
        public String title, description, vendor, vendorEmail, version = "1.0.0";
        public int versionCode = 1, vendorId, downloads;
        public long categoryId;
        /** Lowest firmware the app runs on; null = any. */
        public String minFirmware;
        /** Null for a public store app, else the owner of this private app. */
        public String ownerEmail;
        public final Set<String> sharedWith = new LinkedHashSet<>(), likedBy = new LinkedHashSet<>();
        public final List<String> reports = new ArrayList<>();
        /** The icon's image URL (addApp gives one under the stand-in's address). */
        public String icon;
        /** Screenshot image URLs, in order. */
        public final List<String> screenshots = new ArrayList<>();

        App(String pkg) { this.pkg = pkg; }
    }

    private static final String API = "/api/v1";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by userId
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Icon> icons = new TreeMap<>();
    private final List<Map<String, Object>> iconCategories = new ArrayList<>();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final List<Map<String, Object>> appCategories = new ArrayList<>();
    private final Map<Integer, Object[]> featured = new TreeMap<>();       // id -> {name, packages}
    private final Map<String, String[]> firmware = new LinkedHashMap<>(); // version -> {changelog, created_at}
    private final Map<String, Integer> iconPopularity = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> activationMails = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private long nextUserId = 1;
    private long nextIconId = 1;
    private long myIconsCategoryId = Long.MIN_VALUE;

    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    // ---- Life cycle ----

    /** Starts the server on 127.0.0.1 with an ephemeral port and returns its base URL (no trailing slash). */
    public synchronized String start() throws IOException {
        if (server != null) return baseUrl;
        executor = Executors.newCachedThreadPool();
        server = Loopback.serve(this::handle, executor);
        baseUrl = Loopback.url(server);
        startingState();
        return baseUrl;
    }

    /**
     * What the cloud starts with: the icon categories (Animals, where new icons go, Weather and the caller's own
     * icons) with a few icons of the maker's, and a store of two categories, apps of the maker (the device's preinstalled ones among them) with
     * screenshots, and two featured lists.
     */
    private void startingState() {
        addIconCategory(2, "Animals", 1, false);
        addIconCategory(3, "Weather", 1, false);
        addIconCategory(1, "My icons", 0, true);
        // A few icons of the maker's: 8 x 8 discs.
        String[][] discs = {{"Frog", "2", "FF4CAF50"}, {"Fish", "2", "FF2196F3"}, {"Chick", "2", "FFFFC107"}, {"Sun", "3", "FFFF9800"}};
        for (String[] d : discs) {
            int[][][] frames = new int[1][8][8];
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    frames[0][y][x] = (x - 3.5) * (x - 3.5) + (y - 3.5) * (y - 3.5) < 12 ? (int) Long.parseLong(d[2], 16) : 0xFF000000;
            Icon icon = new Icon(nextIconId++, "icons@example.com");
            icon.name = d[0]; icon.categoryId = Long.parseLong(d[1]); icon.frames = frames; icon.delays = new int[0];
            icons.put(icon.id, icon);
        }
        addAppCategory(1, "Time", "time", 1);
        addAppCategory(2, "Weather and news", "news", 2);
        String[][] store = {
                {"com.jalvazo.clock", "Clock", "1", "The time, and alarms that ring on the device."},
                {"com.jalvazo.calendar", "Calendar", "1", "Today's events of a Google calendar."},
                {"com.jalvazo.worldclock", "World Clock", "1", "The time in three cities at once."},
                {"com.jalvazo.weather", "Weather", "2", "The forecast for a city of your choice."},
                {"com.jalvazo.stocks", "Stocks", "2", "The price of a share, through the day."},
                {"com.jalvazo.radio", "Radio", "2", "Radio stations from all over the world."},
                {"com.jalvazo.headlines", "Headlines", "2", "The news of the hour, one headline at a time."}};
        for (String[] s : store) {
            App app = addApp(s[0], s[1], Long.parseLong(s[2]));
            app.description = s[3];
            app.vendorEmail = "apps@example.com";
            for (int i = 1; i <= 2; i++) app.screenshots.add(baseUrl + "/content/screenshots/" + s[0] + "-" + i + ".png");
        }
        addFeaturedCategory(1, "Editor's choice", "com.jalvazo.worldclock", "com.jalvazo.headlines", "com.jalvazo.weather");
        addFeaturedCategory(2, "Popular", "com.jalvazo.clock", "com.jalvazo.radio", "com.jalvazo.stocks");
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0); executor.shutdownNow(); server = null;
    }

    public String baseUrl() { return baseUrl; }

    /** Runs the stand-in on its own; args may be "email password name" to seed one account. */
    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn();
        if (args.length >= 2) cloud.addAccount(args[0], args[1], args.length > 2 ? args[2] : args[0]);
        System.out.println(cloud.start());
    }

    // ---- Seeding and reading state (for tests and the runner) ----

    /** Adds a registered, e-mail-confirmed account; like every new account, it has not answered the news question yet. */
    public synchronized Account addAccount(String email, String password, String name) {
        Account a = new Account(Long.toString(nextUserId++), UUID.randomUUID().toString().replace("-", ""));
        a.email = email; a.password = password; a.name = name; a.emailConfirmed = true;
        accounts.put(a.userId, a);
        return a;
    }

    public synchronized Account account(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public synchronized Account accountByApiKey(String apiKey) {
        for (Account a : accounts.values()) if (a.apiKey.equals(apiKey)) return a;
        return null;
    }

    /** Confirms the account's e-mail, or its pending new e-mail (as the confirmation link would). */
    public synchronized void confirmEmail(String email) {
        Account a = account(email);
        if (a == null) for (Account b : accounts.values()) if (email.equalsIgnoreCase(b.newEmail)) a = b;
        if (a == null) throw new IllegalArgumentException("no account " + email);
        if (email.equalsIgnoreCase(a.newEmail)) { a.email = a.newEmail; a.newEmail = null; }
        a.emailConfirmed = true;
    }

    public synchronized Device addDevice(String accountEmail, String id, String name) { return addDevice(accountEmail, id, name, "127.0.0.1"); }

    public synchronized Device addDevice(String accountEmail, String id, String name, String ip) {
        Device d = new Device(id, requireAccount(accountEmail).email);
        d.name = name; d.internalIp = ip == null ? "127.0.0.1" : ip; d.sn = "SN" + id;
        devices.put(id, d);
        return d;
    }

    public synchronized List<Device> devices(String email) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.ownerEmail.equalsIgnoreCase(email)) out.add(d);
        return out;
    }

    public synchronized Device device(String id) { return devices.get(id); }

    public synchronized Connection addConnection(String email, String id, String title, String userAuth) {
        Connection c = new Connection(id, title, userAuth);
        requireAccount(email).connections.add(c);
        return c;
    }

    /** Adds an inbox message for the account and returns its time stamp. */
    public synchronized long addInboxMessage(String email) {
        List<Long> inbox = requireAccount(email).inbox;
        long ts = Math.max(System.currentTimeMillis(), inbox.isEmpty() ? 0 : inbox.get(inbox.size() - 1) + 1);
        inbox.add(ts);
        return ts;
    }

    public synchronized void addFirmware(String version, String changelog) {
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
        firmware.put(version, new String[]{changelog, created});
    }

    /** groupId 0 holds the special categories; myIcons marks the one that lists the caller's own icons. */
    public synchronized void addIconCategory(long id, String name, int groupId, boolean myIcons) {
        iconCategories.add(map("id", id, "name", name, "is_my_icons_category", myIcons, "group_id", groupId));
        if (myIcons) myIconsCategoryId = id;
    }

    public synchronized Icon addIcon(String authorEmail, String name, long categoryId, int[][][] frames, int[] delays) {
        Icon i = new Icon(nextIconId++, requireAccount(authorEmail).email);
        i.name = name; i.categoryId = categoryId; i.frames = frames; i.delays = delays == null ? new int[0] : delays;
        icons.put(i.id, i);
        return i;
    }

    public synchronized Icon icon(long id) { return icons.get(id); }

    public synchronized List<Icon> icons() { return new ArrayList<>(icons.values()); }

    /** How often POST dev/icons/{id}/popularity was called with this id. */
    public synchronized int iconPopularity(String appUniqueIconId) {
        return iconPopularity.getOrDefault(appUniqueIconId, 0);
    }

    public synchronized void addAppCategory(long id, String name, String code, Integer order) {
        appCategories.add(map("id", id, "name", name, "code", code, "order", order, "icon_url", baseUrl + "/content/categories/" + code + ".png"));
    }

    /** Adds a public store app. Make it private with app.ownerEmail / app.sharedWith. */
    public synchronized App addApp(String pkg, String title, long categoryId) {
        App a = new App(pkg);
        a.title = title; a.categoryId = categoryId; a.icon = baseUrl + "/content/apps/" + pkg + "/icon.png";
        a.vendor = "Stand-in Apps"; a.vendorId = 1;
        apps.put(pkg, a);
        return a;
    }

    public synchronized App app(String pkg) { return apps.get(pkg); }

    public synchronized void addFeaturedCategory(int id, String name, String... packages) { featured.put(id, new Object[]{name, Arrays.asList(packages)}); }

    /** Empties the store's categories and featured lists (the apps stay). */
    public synchronized void clearStoreLists() { appCategories.clear(); featured.clear(); }

    /** E-mails for which user/restorepass was requested. */
    public synchronized List<String> passwordResets() { return new ArrayList<>(passwordResets); }

    /** E-mails to which user/resendactivation sent the activation mail again. */
    public synchronized List<String> activationMails() { return new ArrayList<>(activationMails); }

    /** Every request seen, as "METHOD /path?query". */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    private Account requireAccount(String email) {
        Account a = account(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ---- HTTP ----

    /** Thrown by handlers to answer with an error status and body. */
    private static final class Reply extends RuntimeException {
        final int status;
        final Object body;

        private static final long serialVersionUID = 1L;

        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private static Reply webError(int status, String code, String message) { return new Reply(status, map("error", map("code", code, "message", message, "trace", Collections.emptyList()))); }

    /** An ordered JSON object from key, value pairs (null values are left out by Gson). */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply notFound(Request r) { return webError(404, "NotFound", "No such resource: " + r.method + " " + r.path); }

    private static Map<String, Object> ok() { return Collections.<String, Object>singletonMap("status", "OK"); }

    private void handle(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
        int status = 200;
        Object body;
        byte[] raw = null;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request(ex);
            synchronized (this) {
                // Web pages: the inbox and the activation mail's link.
                String page = "/inbox".equals(r.path) ? inboxPage() : "/confirm".equals(r.path) ? confirmPage(r) : null;
                body = page != null ? page : r.path.startsWith("/content/icons/") ? (raw = iconGif(r.path)) : route(r);
                if (raw != null) type = "image/gif";
                if (page != null) { raw = page.getBytes(StandardCharsets.UTF_8); type = "text/html; charset=utf-8"; }
                if (body instanceof byte[]) { raw = (byte[]) body; type = "image/png"; }
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (NumberFormatException e) {
            status = 400;
            body = webError(400, "ValidationError", "Not a number: " + e.getMessage()).body;
        } catch (RuntimeException e) {
            status = 500;
            body = webError(500, "UnknownError", String.valueOf(e)).body;
        }
        if (raw == null) raw = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // One request per connection: the JDK client the tests run on would reuse a kept-alive
        // connection the server has dropped and, for PUT/DELETE, fail instead of retrying.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, raw.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(raw); }
    }

    /** Method, decoded path segments after /api/v1, merged query + body parameters, JSON body. */
    private final class Request {
        final HttpExchange ex;
        final String method, path;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        JsonObject json;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.US);
            path = ex.getRequestURI().getRawPath();
            if (path.startsWith(API + "/"))
                for (String s : path.substring(API.length() + 1).split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, "UTF-8"));
            params.putAll(Loopback.form(ex.getRequestURI().getRawQuery()));
            String text;
            try (InputStream in = ex.getRequestBody()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
            if (text.startsWith("{")) {
                try { json = JsonParser.parseString(text).getAsJsonObject(); }
                catch (RuntimeException e) { throw webError(400, "ValidationError", "Malformed JSON body"); }
                for (Map.Entry<String, JsonElement> e : json.entrySet())
                    if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
            } else if (!text.isEmpty()) {
                params.putAll(Loopback.form(text));
            }
        }

        String seg(int i) { return i < seg.size() ? seg.get(i) : null; }

        String param(String name) { return params.get(name); }

        String required(String name) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) throw webError(400, "ValidationError", "The " + name + " field is required.");
            return v.trim();
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /**
         * The account named by the request's HTTP basic credentials, as the app's AuthorizationHeaders
         * sends them: the api key as password, and as user name the account's user id, its e-mail
         * or nothing (calls made with a key-only account). Anything else is answered with 401.
         */
        Account account() {
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = userPass.indexOf(':');
                    String user = colon < 0 ? "" : userPass.substring(0, colon);
                    Account a = accountByApiKey(userPass.substring(colon + 1));
                    if (a != null && (user.isEmpty() || user.equals(a.userId) || user.equalsIgnoreCase(a.email))) return a;
                } catch (IllegalArgumentException notBase64) {
                    // falls through to 401
                }
            }
            throw webError(401, "Unauthorized", "Unauthorized");
        }
    }

    private Object route(Request r) {
        String area = r.seg(0);
        String call = r.method + " " + area + "/" + r.seg(1);
        if ("user".equals(area)) return user(r);
        if ("devices".equals(area)) return devices(r);
        if ("apps".equals(area)) return apps(r);
        if ("dev".equals(area) && "icons".equals(r.seg(1))) return icons(r);
        if (call.equals("GET firmware/info")) return firmwareInfo(r);
        if (call.equals("GET inbox/status")) return inboxStatus(r);
        // Store apps' and categories' icons and screenshots (the addresses addApp, addAppCategory and the
        // starting state give): placeholder pictures.
        if (r.method.equals("GET") && r.path.matches("/content/(apps/[^/]+/icon|categories/[^/]+|screenshots/[^/]+)\\.png")) {
            boolean icon = !r.path.startsWith("/content/screenshots/");
            return Placeholder.png(r.path, icon ? 96 : 320, icon ? 96 : 180);
        }
        throw notFound(r);
    }

    // ---- user/* ----

    private Object user(Request r) {
        switch (r.method + " " + r.seg(1)) {
            case "POST reg": {
                String email = validEmail(r.required("email")), password = r.required("password");
                confirmed(password, r.param("password_confirmation"));
                if (emailTaken(email, null)) throw webError(409, "EmailAlreadyUsed", "The email has already been taken.");
                Account a = addAccount(email, password, r.param("name") == null ? "" : r.param("name"));
                a.emailConfirmed = false;
                printActivationLink(email);
                return loginResponse(a);
            }
            case "POST login": {
                Account a = account(r.required("email"));
                if (a == null || !a.password.equals(r.param("password"))) throw webError(401, "InvalidEmailOrPassword", "Invalid e-mail or password.");
                return loginResponse(a);
            }
            case "POST restorepass": {
                Account a = account(r.required("email"));
                if (a == null) throw webError(404, "ValidationError", "No account uses this e-mail.");
                passwordResets.add(a.email);
                return ok();
            }
            case "POST resendactivation": {   // the address waiting for confirmation: the account's own or its new one
                Account a = r.account();
                String email = r.required("email");
                if (!(email.equalsIgnoreCase(a.email) && !a.emailConfirmed) && !email.equalsIgnoreCase(a.newEmail))
                    throw webError(400, "ValidationError", "This e-mail is not waiting for confirmation.");
                activationMails.add(email);
                printActivationLink(email);
                return ok();
            }
            case "DELETE reg": {   // drops the connection whose user auth comes in the x-user-auth header
                Account a = r.account();
                String userAuth = r.header("x-user-auth");
                if (userAuth == null) throw webError(400, "ValidationError", "x-user-auth header is required.");
                if (!a.connections.removeIf(c -> userAuth.equals(c.userAuth))) throw webError(404, "NotFound", "No such connection.");
                return ok();
            }
            case "GET info":
                return userInfo(r.account());
            case "PUT info": {
                Account a = r.account();
                if (r.param("news") != null) a.news = truthy(r.param("news"));
                if (r.param("promotions") != null) a.promotions = truthy(r.param("promotions"));
                a.subscriptionsAnswered |= r.param("news") != null || r.param("promotions") != null;
                return ok();
            }
            case "PUT changename":
                r.account().name = r.required("name");
                return ok();
            case "PUT changeemail": {   // the new address waits for confirmation (see confirmEmail)
                Account a = r.account();
                String email = validEmail(r.required("email"));
                if (email.equalsIgnoreCase(a.email)) throw webError(400, "ValidationError", "This is already your e-mail.");
                if (emailTaken(email, a)) throw webError(409, "EmailAlreadyUsed", "The email has already been taken.");
                a.newEmail = email;
                return ok();
            }
            case "POST changepass": {
                Account a = r.account();
                if (!a.password.equals(r.param("current_password"))) throw webError(400, "InvalidCurrentPassword", "The current password is wrong.");
                a.password = confirmed(r.required("password"), r.param("password_confirmation"));
                return ok();
            }
            case "POST delete": {   // the app sends the confirming password Base64-encoded
                Account a = r.account();
                String password = r.required("password");
                try { password = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8); }
                catch (IllegalArgumentException notBase64) { /* compared as sent */ }
                if (!a.password.equals(password)) throw webError(400, "InvalidCurrentPassword", "The password is wrong.");
                accounts.remove(a.userId);
                return ok();
            }
            case "DELETE removeemail": {
                Account a = r.account();
                if (!r.required("email").equalsIgnoreCase(a.newEmail)) throw webError(404, "NotFound", "No such secondary e-mail.");
                a.newEmail = null;
                return ok();
            }
            case "GET connections": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Connection c : r.account().connections) out.add(map("id", c.id, "title", c.title, "description", c.description, "permissions", c.permissions));
                return out;
            }
            case "DELETE connections": {
                Account a = r.account();
                String id = r.seg(2);
                if (id == null || !a.connections.removeIf(c -> id.equals(c.id))) throw webError(404, "NotFound", "No such connection.");
                return ok();
            }
        }
        throw notFound(r);
    }

    private static String validEmail(String email) {
        if (!email.contains("@")) throw webError(400, "ValidationError", "The email must be a valid email address.");
        return email;
    }

    private static String confirmed(String password, String confirmation) {
        if (!password.equals(confirmation)) throw webError(400, "ValidationError", "The password confirmation does not match.");
        return password;
    }

    private boolean emailTaken(String email, Account except) {
        for (Account a : accounts.values())
            if (a != except && (a.email.equalsIgnoreCase(email) || email.equalsIgnoreCase(a.newEmail))) return true;
        return false;
    }

    private static boolean truthy(String v) { return v.equals("1") || v.equalsIgnoreCase("true"); }

    /** Login / registration answer: "status" is "OK" for a session the app may use. */
    private Map<String, Object> loginResponse(Account a) {
        return map("status", "OK", "message", "OK", "api_key", a.apiKey, "user_id", a.userId, "user_name", a.name,
                "name", a.name, "email", a.email, "email_confirmation", a.emailConfirmed ? 1 : 0);
    }

    private Map<String, Object> userInfo(Account a) {
        boolean hasPrivate = false;
        for (App app : apps.values()) hasPrivate |= a.email.equalsIgnoreCase(app.ownerEmail) || containsIgnoreCase(app.sharedWith, a.email);
        return map("email", a.email, "name", a.name, "subscriptions", a.subscriptionsAnswered
                ? map("news", a.news ? 1 : 0, "promotions", a.promotions ? 1 : 0) : map("news", null, "promotions", null),
                "email_confirmation", a.emailConfirmed ? 1 : 0, "new_email", a.newEmail, "has_private_apps", hasPrivate);
    }

    // ---- devices, firmware, inbox ----

    private Object devices(Request r) {
        Account a = r.account();
        String id = r.seg(1);
        if (id == null && r.method.equals("GET")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Device d : devices(a.email)) out.add(webDevice(d));
            return out;
        }
        if (id == null && r.method.equals("DELETE")) {
            int removed = 0;
            for (String one : r.required("device_ids").split(",")) {
                Device d = devices.get(one.trim());
                if (d != null && d.ownerEmail.equalsIgnoreCase(a.email) && devices.remove(d.id) != null) removed++;
            }
            if (removed == 0) throw webError(404, "NotFound", "No such device.");
            return ok();
        }
        Device d = id == null ? null : devices.get(id);
        if (d == null || !d.ownerEmail.equalsIgnoreCase(a.email)) throw webError(404, "NotFound", "No such device.");
        switch (r.method + " " + r.seg(2)) {
            case "GET null": return webDevice(d);
            case "PUT null": d.name = r.required("name"); return ok();
            case "PUT ip": d.internalIp = r.required("internal_ip"); return ok();
        }
        throw notFound(r);
    }

    private static Map<String, Object> webDevice(Device d) { return map("id", d.id, "sn", d.sn, "name", d.name, "internal_ip", d.internalIp, "ssid", d.ssid, "relation", d.relation); }

    /** The given version's release notes, or the newest release when no version is sent. */
    private Object firmwareInfo(Request r) {
        r.account();
        String version = r.param("version");
        if (version == null) for (String v : firmware.keySet()) if (version == null || compareVersions(v, version) > 0) version = v;
        String[] info = version == null ? null : firmware.get(version);
        if (info == null) throw webError(404, "NotFound", "Unknown firmware version.");
        return map("version", version, "changelog", info[0], "created_at", info[1]);
    }

    /** Counts messages newer than the "ts" the app already knows (all of them without ts). */
    /** The activation mail's link, printed where a person running the app sees it (no mail is sent from here). */
    private void printActivationLink(String email) {
        System.out.println("Cloud stand-in: activation link for " + email + ": " + baseUrl + "/confirm?email="
                + java.net.URLEncoder.encode(email, StandardCharsets.UTF_8));
    }

    /** GET /confirm?email=: the activation mail's link; confirms that e-mail (confirmEmail). */
    private String confirmPage(Request r) {
        try {
            confirmEmail(r.required("email"));
        } catch (IllegalArgumentException e) {
            throw webError(404, "NotFound", e.getMessage());
        }
        return "<!DOCTYPE html><html><body><p>Your e-mail address is confirmed.</p></body></html>";
    }

    /** GET /inbox: the inbox web page (the app's inbox screen shows it); the page has no sign-in, so it lists every account's messages. */
    private String inboxPage() {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Inbox</title></head><body><h1>Inbox</h1><ul>");
        for (Account a : accounts.values()) {
            for (long t : a.inbox) page.append("<li>").append(a.email).append(": message of ").append(new java.util.Date(t)).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private Object inboxStatus(Request r) {
        Account a = r.account();
        long ts = r.param("ts") == null ? 0 : Long.parseLong(r.param("ts"));
        int n = 0;
        for (long t : a.inbox) if (t > ts) n++;
        return Collections.singletonMap("newMessages", n);
    }

    // ---- dev/icons ----

    private Object icons(Request r) {
        Account a = r.account();
        String second = r.seg(2);
        if (second == null) {
            if (r.method.equals("GET")) return listIcons(r, a);
            if (r.method.equals("POST")) return publishIcon(r, a, null);
        } else if (second.equals("categories") && r.method.equals("GET")) {
            List<Map<String, Object>> out = new ArrayList<>();
            boolean onlyReal = "category".equals(r.param("filter"));
            for (Map<String, Object> c : iconCategories)
                if (!onlyReal || (!(Boolean) c.get("is_my_icons_category") && (Integer) c.get("group_id") != 0)) out.add(c);
            return out;
        } else if ("popularity".equals(r.seg(r.seg.size() - 1)) && r.method.equals("POST")) {
            String uniqueId = String.join("/", r.seg.subList(2, r.seg.size() - 1));   // app package + icon id
            iconPopularity.merge(uniqueId, 1, Integer::sum);
            String digits = uniqueId.replaceAll("^.*?(\\d+)$", "$1");
            Icon icon = digits.matches("\\d+") ? icons.get(Long.parseLong(digits)) : null;
            if (icon != null) icon.popularity++;
            return ok();
        } else {
            Icon icon = second.matches("\\d+") ? icons.get(Long.parseLong(second)) : null;
            if (icon == null) throw webError(404, "NotFound", "No such icon.");
            if (r.seg(3) == null && r.method.equals("PUT")) return publishIcon(r, a, icon);
            if ("contents".equals(r.seg(3)) && r.method.equals("GET")) return map("icons", icon.frames, "delays", icon.delays);
            if ("report".equals(r.seg(3)) && r.method.equals("PUT")) {
                if (icon.reports.contains(a.email)) throw new Reply(403, "You have already reported this icon.");
                icon.reports.add(a.email);
                return ok();
            }
        }
        throw notFound(r);
    }

    private Object listIcons(Request r, Account a) {
        String search = r.param("search") == null ? null : r.param("search").toLowerCase(Locale.ROOT);
        String category = r.param("category");
        List<Icon> all = new ArrayList<>(icons.values());
        Collections.reverse(all);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Icon i : all) {
            if (category != null) {
                long c = Long.parseLong(category);
                if (c == myIconsCategoryId ? !i.authorEmail.equalsIgnoreCase(a.email) : i.categoryId != c) continue;
            }
            if (search != null && !i.name.toLowerCase(Locale.ROOT).contains(search)) continue;
            out.add(iconInfo(i));
        }
        return page(out, r.param("skip"), r.param("limit"));
    }

    /**
     * POST (icon == null) or PUT of a PublishIcon JSON body {name, body: {icons, delays}, category}.
     * Contents equal to another icon's are refused with 403 carrying that icon, as is editing an
     * icon of another author.
     */
    private Object publishIcon(Request r, Account a, Icon icon) {
        JsonObject body = r.json == null || !r.json.has("body") || !r.json.get("body").isJsonObject() ? null : r.json.getAsJsonObject("body");
        int[][][] frames = body == null || !body.has("icons") ? null : gson.fromJson(body.get("icons"), int[][][].class);
        int[] delays = body == null || !body.has("delays") ? new int[0] : gson.fromJson(body.get("delays"), int[].class);
        String name = r.param("name");
        if (frames == null || frames.length == 0 || name == null || name.trim().isEmpty())
            throw webError(400, "ValidationError", "name and body.icons are required.");
        if (icon != null && !icon.authorEmail.equalsIgnoreCase(a.email)) throw new Reply(403, iconInfo(icon));
        for (Icon other : icons.values())
            if (other != icon && Arrays.deepEquals(other.frames, frames)) throw new Reply(403, iconInfo(other));
        if (icon == null) icons.put(nextIconId, icon = new Icon(nextIconId++, a.email));
        icon.name = name.trim(); icon.frames = frames; icon.delays = delays;
        String category = r.param("category");
        if (category != null && category.matches("-?\\d+")) icon.categoryId = Long.parseLong(category);
        return iconInfo(icon);
    }

    private Map<String, Object> iconInfo(Icon i) {
        Account author = account(i.authorEmail);
        return map("id", i.id, "author", author == null ? i.authorEmail : author.userId, "name", i.name,
                "url", baseUrl + "/content/icons/" + i.id + ".gif", "type", i.frames.length > 1 ? "animation" : "picture");
    }

    /** GET /content/icons/{id}.gif: the icon drawn as a (possibly animated) GIF. */
    private byte[] iconGif(String path) {
        String id = path.substring("/content/icons/".length()).replace(".gif", "");
        Icon icon = id.matches("\\d+") ? icons.get(Long.parseLong(id)) : null;
        if (icon == null) throw webError(404, "NotFound", "No such icon.");
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                for (int f = 0; f < icon.frames.length; f++) {
                    int[][] px = icon.frames[f];
                    BufferedImage img = new BufferedImage(px[0].length, px.length, BufferedImage.TYPE_INT_ARGB);
                    for (int y = 0; y < px.length; y++)
                        for (int x = 0; x < px[y].length; x++) img.setRGB(x, y, px[y][x]);
                    IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                    String format = meta.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                    IIOMetadataNode gce = child(root, "GraphicControlExtension");   // delays: ms -> 1/100 s
                    String delay = Integer.toString((f < icon.delays.length ? icon.delays[f] : 100) / 10);
                    String[] attrs = {"disposalMethod", "restoreToBackgroundColor", "userInputFlag", "FALSE",
                            "transparentColorFlag", "FALSE", "delayTime", delay, "transparentColorIndex", "0"};
                    for (int k = 0; k < attrs.length; k += 2) gce.setAttribute(attrs[k], attrs[k + 1]);
                    meta.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(img, null, meta), null);
                }
                writer.endWriteSequence();
            }
            writer.dispose();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw webError(500, "UnknownError", e.toString());
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++)
            if (parent.item(i).getNodeName().equals(name)) return (IIOMetadataNode) parent.item(i);
        IIOMetadataNode node = new IIOMetadataNode(name);
        parent.appendChild(node);
        return node;
    }

    // ---- apps/* ----

    private Object apps(Request r) {
        Account a = r.account();
        String second = r.seg(1);
        String firmwareVersion = r.param("firmware");
        if (r.method.equals("GET") && (second == null || second.matches("-?\\d+"))) {
            String search = r.param("search") == null ? null : r.param("search").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> out = new ArrayList<>();
            for (App app : apps.values()) {
                if (app.ownerEmail != null || !runsOn(app, firmwareVersion)) continue;
                // Category 0 is what the store's search sends for all apps (no category chosen).
                if (second != null && Long.parseLong(second) != 0 && app.categoryId != Long.parseLong(second)) continue;
                if (r.param("developer") != null && app.vendorId != Integer.parseInt(r.param("developer"))) continue;
                if (search != null && !(app.title + " " + app.description).toLowerCase(Locale.ROOT).contains(search)) continue;
                out.add(storeApp(app, a));
            }
            return Collections.singletonMap("apps", page(out, r.param("skip"), r.param("limit")));
        }
        if (second == null) throw notFound(r);
        if (r.method.equals("GET") && second.equals("categories")) return appCategories;
        if (r.method.equals("GET") && second.equals("private")) {
            List<Map<String, Object>> my = new ArrayList<>(), shared = new ArrayList<>();
            for (App app : apps.values()) {
                if (!runsOn(app, firmwareVersion)) continue;
                if (a.email.equalsIgnoreCase(app.ownerEmail)) my.add(storeApp(app, a));
                else if (containsIgnoreCase(app.sharedWith, a.email)) shared.add(storeApp(app, a));
            }
            return map("my", my, "shared_with_me", shared);
        }
        if (r.method.equals("GET") && second.equals("featured")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<Integer, Object[]> e : featured.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Object pkg : (List<?>) e.getValue()[1]) {
                    App app = apps.get(pkg);
                    if (app != null && app.ownerEmail == null && runsOn(app, firmwareVersion)) list.add(storeApp(app, a));
                }
                out.add(map("id", e.getKey(), "name", e.getValue()[0], "apps", list));
            }
            return out;
        }
        App app = apps.get(second);
        if (app == null || !visibleTo(app, a)) throw webError(404, "NotFound", "No such app.");
        switch (r.method + " " + r.seg(2)) {
            case "GET info": return storeApp(app, a);
            case "POST like": app.likedBy.add(a.email.toLowerCase(Locale.ROOT)); return ok();
            case "DELETE like": app.likedBy.remove(a.email.toLowerCase(Locale.ROOT)); return ok();
            case "PUT report":
                if (app.reports.contains(a.email)) throw new Reply(403, "You have already reported this app.");
                app.reports.add(a.email);
                return ok();
        }
        throw notFound(r);
    }

    private static boolean visibleTo(App app, Account a) { return app.ownerEmail == null || a.email.equalsIgnoreCase(app.ownerEmail) || containsIgnoreCase(app.sharedWith, a.email); }

    private static boolean runsOn(App app, String firmwareVersion) { return app.minFirmware == null || firmwareVersion == null || compareVersions(firmwareVersion, app.minFirmware) >= 0; }

    private Map<String, Object> storeApp(App app, Account viewer) {
        boolean isPrivate = app.ownerEmail != null;
        return map("package", app.pkg, "title", app.title, "description", app.description, "version", app.version,
                "version_code", app.versionCode, "vendor", app.vendor, "vendor_id", app.vendorId, "vendor_email", app.vendorEmail,
                "downloads", app.downloads, "likes", map("total", app.likedBy.size(), "is_user_like", app.likedBy.contains(viewer.email.toLowerCase(Locale.ROOT))),
                "icon", app.icon, "screenshots", app.screenshots,
                "visibility", !isPrivate ? null : viewer.email.equalsIgnoreCase(app.ownerEmail) ? "private" : "shared",
                "shared_users_count", isPrivate ? app.sharedWith.size() : null);
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> all, String skip, String limit) {
        int from = skip == null ? 0 : Math.min(all.size(), Math.max(0, Integer.parseInt(skip)));
        int to = limit == null ? all.size() : Math.min(all.size(), from + Math.max(0, Integer.parseInt(limit)));
        return new ArrayList<>(all.subList(from, to));
    }

    private static boolean containsIgnoreCase(Set<String> set, String value) {
        for (String s : set) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Compares dotted versions numerically: "1.10.0" > "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
