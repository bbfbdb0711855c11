/*
 * A plain stand-in for the display device's local HTTPS/HTTP API, used by tests and the start
 * runner. The app (com.solnenix.jalvazo.client.JalvaZo) calls a device at https://HOST:443/api/v1/...
 * (and during setup at http://HOST:80/api/v1/...), HOST being the device's stored host. No device can
 * be had here, so this serves both ports on one loopback address (127.0.0.1 unless another is given
 * to start(host); we run as root, so 443 and 80 can be bound), keeps the device's state in memory
 * and works out every answer from what the request sends. Its TLS certificate is a self-signed one
 * made at run time with the JDK's keytool; the app's trust code is left as it is. It also answers
 * SSDP M-SEARCH requests (UDP 1900 at its own address, where tests point jalvazo.ssdp.host) with a LOCATION that
 * points at its UPnP description. Every answer names its server ("Server: lighttpd ...") as the
 * device's own web server does: the app tells a device's 401 (another account's device) from other
 * servers' by it. It is test-side code, not part of the app.
 *
 * API (all JSON; sections are objects in state, see below):
 *   GET  /api/v1                         the whole device state (DeviceInfo: info, display, audio,
 *                                        wifi, bluetooth, clock, screensaver, privacy, apps, ...);
 *                                        with ?info=1&wifi=1... only the sections named
 *   GET  /api/v1/{section}               one section (info, display, audio, wifi, bluetooth, clock,
 *                                        screensaver, privacy, guiStatusIndicators, schedule/)
 *   PUT  /api/v1/{section}               merges the body's fields into the section, answers it
 *   GET  /api/v1/apps                    the installed apps (list of app objects)
 *   GET  /api/v1/apps/{package}          one app
 *   DELETE /api/v1/apps/{package}/{uuid} removes a widget
 *   POST /api/v1/apps/install            body ["pkg", ...]: installs store apps with one widget each
 *   POST /api/v1/apps/upgrade            body ["pkg", ...]: installs the apps' update_available
 *   POST /api/v1/apps/order              body ["uuid", ...]: sets the widgets' index in that order
 *   GET  /api/v1/apps/status             install states, a list of {package, state, progress}: an install
 *                                        or update job reads "installing"/"updating" (each read moves it
 *                                        on by half, so the second reads it done), an app on the device
 *                                        "installed" unless it waits for its update; POST apps/status/flush
 *   GET  /api/v1/wifi/list               the networks in wifiList;  PUT wifi/forget
 *   GET  /api/v1/setup/status            {"status_code": setupStatus}
 *   PUT  /api/v1/setup/account           stores the account's api key (later calls must send it)
 *   PUT  /api/v1/setup/wifi              stores the network in state.wifi; PUT setup/confirm
 *                                        answers {"server_id": remoteId}; PUT setup/cancel
 *   POST /api/v1/setup/ping              200
 *   GET  /api/v1/upgrade/check, POST /api/v1/upgrade   update check / start
 *   GET  /api/v1/log                     the device's log as a tar archive (one file, device.log: its
 *                                        name, serial number and the calls it received), as support attaches it
 *   GET  /upnp/description.xml           the UPnP description (URLBase, serialNumber, serverId)
 *   GET  /apps/{package}/icon.png        an app's icon (its "icon" URL, whose path the app asks of the device's
 *                                        address): a placeholder picture (stubs.art.Placeholder)
 *
 * Other areas (sounds, schedule, i18n, display texts, bluetooth notifications, widget options and
 * actions, ...) are added, when the stand-in is made, by their own files with route(method, pathRegex, handler): handlers get
 * the Request (method, path, regex groups, query, headers, body) and return an object that is sent
 * as JSON (null gives an empty 200; pages under /web/ ending .html go as HTML), or throw reply(status, body). Routes added later win over the
 * built-in ones. State is public: state (sections), apps, appJobs, wifiList, regions; requests() logs calls.
 * It starts with a few preinstalled apps whose widgets' settings are of the kinds widgets have (WidgetSettingsRoutes).
 */
package stubs.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.http.Loopback;

public final class DeviceStandIn {

    /** Answers one request; the returned object is sent as JSON (a String or byte[] as is). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** One incoming request. */
    public static final class Request {
        public final String method, path;
        public final boolean https;
        /** Regex groups of the matched route (group 1 at index 1). */
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        final HttpExchange ex;

        Request(HttpExchange ex, boolean https) throws IOException {
            this.ex = ex;
            this.https = https;
            method = ex.getRequestMethod().toUpperCase(Locale.US);
            path = ex.getRequestURI().getRawPath();
            query.putAll(Loopback.form(ex.getRequestURI().getRawQuery()));
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
        }

        public String group(int i) { return i < groups.size() ? groups.get(i) : null; }

        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /** The body as JSON; a missing or malformed body is answered with 400. */
        public JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e == null || e.isJsonNull()) throw reply(400, error("Empty body"));
                return e;
            } catch (RuntimeException e) {
                if (e instanceof Reply) throw e;
                throw reply(400, error("Malformed JSON body"));
            }
        }

        public JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw reply(400, error("Expected a JSON object"));
            return e.getAsJsonObject();
        }

        /** The password of the HTTP basic credentials (the app sends its account's api key), or null. */
        public String password() {
            String auth = header("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                String userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = userPass.indexOf(':');
                return colon < 0 ? null : userPass.substring(colon + 1);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** Thrown by handlers to answer with an error status and body. */
    public static final class Reply extends RuntimeException {
        public final int status;
        public final Object body;
        private static final long serialVersionUID = 1L;

        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    public static Reply reply(int status, Object body) { return new Reply(status, body); }

    public static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        o.add("errors", new JsonArray());
        o.getAsJsonArray("errors").add(e);
        return o;
    }

    private static final String API = "/api/v1";

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) { this.method = method; this.path = path; this.handler = handler; }
    }

    public final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** The device's state by section, as GET /api/v1 answers it ("apps" is built from apps). */
    public final JsonObject state = new JsonObject();
    /** Installed apps by package: each a DeviceApp object with a "widgets" array. */
    public final Map<String, JsonObject> apps = new LinkedHashMap<>();
    /** Install and update jobs by package ({package, state, progress}; apps/status reports and ends them). */
    public final Map<String, JsonObject> appJobs = new LinkedHashMap<>();
    /** Networks the device sees (GET wifi/list). */
    public final JsonArray wifiList = new JsonArray();
    /** Setup state: status_code of setup/status; apiKey the device was given (null: any accepted). */
    public volatile int setupStatus = 0;
    public volatile String apiKey;
    /** The cloud id the device reports (info.server_id, setup/confirm, UPnP serverId). */
    public volatile String remoteId;

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer https;
    private HttpServer http;
    private DatagramSocket ssdp;
    private ExecutorService executor;
    private String host;

    public DeviceStandIn() {
        JsonObject info = new JsonObject();
        info.addProperty("device_name", "Stand-in device");
        info.addProperty("serial_number", "SA000000000001");
        info.addProperty("model", "SA1");
        info.addProperty("mode", "manual");
        info.addProperty("sw_version", "2.3.0");
        info.addProperty("kernel_version", "4.1");
        info.addProperty("uboot_version", "1.0");
        info.addProperty("power_source", "adapter");
        info.addProperty("locale", "en-US");
        info.add("software_capabilities", new JsonArray());
        info.add("hardware_capabilities", new JsonArray());
        state.add("info", info);
        state.add("display", obj("brightness", 80, "auto_brightness", false,
                "brightness_range", obj("min", 0, "max", 100), "brightness_limit", obj("min", 2, "max", 100)));
        state.add("audio", obj("volume", 50, "volume_range", obj("min", 0, "max", 100), "volume_limit", obj("min", 0, "max", 100)));
        state.add("wifi", obj("available", true, "active", true, "mode", "dhcp", "essid", "Home", "encryption", "WPA2",
                "address", "AA:BB:CC:DD:EE:FF", "ip", "127.0.0.1", "mask", "255.0.0.0", "strength", 90));
        state.add("bluetooth", obj("available", true, "active", false, "discoverable", false, "name", "Stand-in device",
                "address", "AA:BB:CC:DD:EE:00"));
        state.add("clock", obj("mode", "auto"));
        state.add("screensaver", obj("enabled", false, "widget", "", "modes", new JsonObject()));
        state.add("privacy", obj("auto_send_crash", false, "allow_send_stats", false));
        state.add("guiStatusIndicators", obj("wifi_connection", state.getAsJsonObject("wifi").get("active")));
        state.add("memory", new JsonObject());
        state.add("battery", new JsonObject());
        wifiList.add(obj("essid", "Home", "channel", 6, "mode", "managed", "address", "AA:BB:CC:DD:EE:01",
                "encryption", "WPA2", "strength", 90, "hidden", false));
        wifiList.add(obj("essid", "Guest", "channel", 11, "mode", "managed", "address", "AA:BB:CC:DD:EE:02",
                "encryption", "open", "strength", 40, "hidden", false));
        builtInRoutes();
        // The device's other areas, served from the start (setup's routes also need the cloud: see DeviceSetupRoutes).
        DeviceSystemRoutes.install(this);
        DeviceSettingsRoutes.install(this);
        WidgetSettingsRoutes.install(this);
        BluetoothNotificationsRoutes.install(this);
        DeviceFlowRoutes.install(this);
        // The apps the device ships with, one widget each (see WidgetSettingsRoutes.preinstall).
        WidgetSettingsRoutes.preinstall(this);
    }

    // ---- Life cycle ----

    /** Starts on 127.0.0.1; returns the host. */
    public String start() throws IOException { return start("127.0.0.1"); }

    /** Serves https on host:443 and http on host:80 and answers SSDP searches; returns the host. */
    public synchronized String start(String host) throws IOException {
        if (https != null) return this.host;
        InetAddress address = InetAddress.getByName(host);
        executor = Executors.newCachedThreadPool();
        HttpsServer s = null;
        HttpServer p = null;
        try {
            s = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            p = HttpServer.create(new InetSocketAddress(address, 80), 0);
        } catch (IOException e) {
            if (s != null) s.stop(0);
            executor.shutdownNow();
            throw e;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext(host)));
        s.setExecutor(executor);
        s.createContext("/", ex -> handle(ex, true));
        p.setExecutor(executor);
        p.createContext("/", ex -> handle(ex, false));
        s.start();
        p.start();
        https = s;
        http = p;
        this.host = host;
        startSsdp();
        return host;
    }

    /**
     * Starts on 127.0.0.1 or, when another run holds its ports (tests of several builds at once),
     * on another free loopback address 127.0.x.y; returns the host.
     */
    public synchronized String startOnFreeLoopback() throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            String host = i == 0 ? "127.0.0.1" : "127.0." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
            try {
                return start(host);
            } catch (java.net.BindException e) {
                if (i == 20) throw e;
            }
        }
    }

    public synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        if (ssdp != null) ssdp.close();
        executor.shutdownNow();
        https = null;
    }

    public String host() { return host; }

    /** Calls received, as "METHOD /path?query". */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Adds a route; pathRegex must match the whole raw path. Later routes win over earlier ones. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(0, new Route(method.toUpperCase(Locale.US), Pattern.compile(pathRegex), handler));
    }

    /** A state section (created empty when missing). */
    public synchronized JsonObject section(String name) {
        JsonElement e = state.get(name);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            state.add(name, e);
        }
        return e.getAsJsonObject();
    }

    /** Adds an installed app with widgets of the given uuids. */
    public synchronized JsonObject addApp(String pkg, String title, String... widgetUuids) {
        JsonObject app = obj("package", pkg, "title", title, "icon", "https://127.0.0.1/apps/" + pkg + "/icon.png", "vendor", "Stand-in", "version", "1.0.0", "version_code", 1,
                "description", title, "preinstalled", false, "update_available", JsonNull.INSTANCE,
                "widget_install_limit", 10, "widget_min_limit", 0, "widgets", new JsonObject());
        for (String uuid : widgetUuids) addWidget(app, uuid);
        apps.put(pkg, app);
        return app;
    }

    /** A JSON object from key, value pairs. */
    public JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
        int status = 200;
        Object body;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request(ex, secure);
            body = dispatch(r);
            if (r.path.endsWith(".xml")) type = "text/xml; charset=utf-8";
            if (r.path.endsWith(".png")) type = "image/png";
            if (r.path.startsWith("/web/") && r.path.endsWith(".html")) type = "text/html; charset=utf-8";
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        byte[] raw = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body
                : body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8)
                : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // As the device's own web server names itself; the app reads it to tell the device from other servers.
        ex.getResponseHeaders().set("Server", "lighttpd (jalvazo device stand-in)");
        // One request per connection (the JDK client would reuse a dropped kept-alive one).
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, raw.length == 0 ? -1 : raw.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(raw); }
    }

    private Object dispatch(Request r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            // Once set up with an account, the device answers its API only to that account's key.
            if (apiKey != null && r.path.startsWith(API) && !r.path.startsWith(API + "/setup")
                    && !apiKey.equals(r.password())) {
                throw reply(401, error("Unauthorized"));
            }
            for (int i = 0; i <= m.groupCount(); i++) r.groups.add(m.group(i));
            synchronized (this) {
                return route.handler.handle(r);
            }
        }
        throw reply(pathKnown ? 405 : 404, error("No such resource: " + r.method + " " + r.path));
    }

    private void builtInRoutes() {
        final String sections = "info|display|audio|wifi|bluetooth|clock|screensaver|privacy|guiStatusIndicators";
        route("GET", API + "/?", r -> {
            JsonObject o = whole();
            // Asked for some sections (?info=1&wifi=1), the device answers only those.
            if (!r.query.isEmpty()) o.keySet().retainAll(r.query.keySet());
            return o;
        });
        route("GET", API + "/(" + sections + ")/?", r -> section(r.group(1)));
        route("PUT", API + "/(" + sections + ")/?", r -> {
            JsonObject section = section(r.group(1));
            for (Map.Entry<String, JsonElement> e : r.jsonObject().entrySet()) section.add(e.getKey(), e.getValue());
            return section;
        });
        route("GET", API + "/apps", r -> appList());
        route("GET", API + "/apps/status", r -> {
            JsonArray status = new JsonArray();
            for (Iterator<JsonObject> jobs = appJobs.values().iterator(); jobs.hasNext(); ) {
                JsonObject job = jobs.next();
                job.addProperty("progress", job.get("progress").getAsInt() + 50);
                if (job.get("progress").getAsInt() < 100) status.add(job.deepCopy());
                else jobs.remove();
            }
            for (JsonObject app : apps.values()) {
                JsonElement update = app.get("update_available");
                String pkg = app.get("package").getAsString();
                if (!appJobs.containsKey(pkg) && (update == null || update.isJsonNull())) {
                    status.add(obj("package", pkg, "state", "installed", "progress", 100));
                }
            }
            return status;
        });
        route("POST", API + "/apps/status/flush", r -> null);
        route("GET", API + "/apps/((?!status$)[^/]+)", r -> app(r.group(1)));
        route("DELETE", API + "/apps/([^/]+)/([^/]+)", r -> {
            JsonObject widgets = app(r.group(1)).getAsJsonObject("widgets");
            if (widgets.remove(r.group(2)) == null) throw reply(404, error("No such widget"));
            return null;
        });
        route("POST", API + "/apps/install", r -> {
            for (JsonElement p : stringArray(r)) {
                String pkg = p.getAsString();
                if (!apps.containsKey(pkg)) {
                    addApp(pkg, pkg, UUID.randomUUID().toString());
                    appJobs.put(pkg, obj("package", pkg, "state", "installing", "progress", 0));
                }
            }
            return null;
        });
        route("POST", API + "/apps/upgrade", r -> {
            for (JsonElement p : stringArray(r)) {
                JsonObject app = app(p.getAsString());
                JsonElement update = app.get("update_available");
                if (update == null || update.isJsonNull()) continue;
                app.add("version", update.getAsJsonObject().get("version"));
                app.add("version_code", update.getAsJsonObject().get("version_code"));
                app.add("update_available", JsonNull.INSTANCE);
                appJobs.put(p.getAsString(), obj("package", p.getAsString(), "state", "updating", "progress", 0));
            }
            return null;
        });
        route("GET", API + "/repo/update", r -> null);
        route("POST", API + "/apps/order", r -> {
            int index = 0;
            for (JsonElement uuid : stringArray(r)) {
                for (JsonObject app : apps.values()) {
                    JsonElement w = app.getAsJsonObject("widgets").get(uuid.getAsString());
                    if (w != null) w.getAsJsonObject().addProperty("index", index);
                }
                index++;
            }
            return null;
        });
        route("GET", API + "/wifi/list", r -> wifiList);
        route("PUT", API + "/wifi/forget", r -> { section("wifi").addProperty("active", false); return null; });
        route("GET", API + "/setup/status", r -> obj("status_code", setupStatus));
        route("POST", API + "/setup/ping", r -> null);
        route("PUT", API + "/setup/account", r -> {
            JsonObject o = r.jsonObject();
            JsonElement key = o.get("api_key");
            if (key == null || key.isJsonNull() || key.getAsString().isEmpty()) throw reply(400, error("api_key is required"));
            apiKey = key.getAsString();
            if (o.has("locale")) section("info").add("locale", o.get("locale"));
            return null;
        });
        route("PUT", API + "/setup/wifi", r -> {
            JsonObject wifi = section("wifi");
            for (Map.Entry<String, JsonElement> e : r.jsonObject().entrySet()) wifi.add(e.getKey(), e.getValue());
            wifi.addProperty("active", true);
            return null;
        });
        route("PUT", API + "/setup/confirm", r -> obj("server_id", remoteId));
        route("PUT", API + "/setup/cancel", r -> { apiKey = null; return null; });
        route("GET", API + "/upgrade/check", r -> section("info").get("update_available") == null
                ? obj("status", "idle") : section("info").get("update_available"));
        route("POST", API + "/upgrade", r -> null);
        route("GET", "/upnp/description.xml", r -> description());
        route("GET", "/apps/([^/]+)/icon\\.png", r -> stubs.art.Placeholder.png(app(r.group(1)).get("title").getAsString(), 96, 96));
        route("GET", API + "/log", r -> {
            JsonObject info = section("info");
            StringBuilder log = new StringBuilder(info.get("device_name").getAsString() + " " + info.get("serial_number").getAsString() + "\n");
            for (String call : requests()) log.append(call).append('\n');
            return tar("device.log", log.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A tar archive (ustar) holding one file. */
    private static byte[] tar(String name, byte[] data) {
        byte[] out = new byte[512 + (data.length + 511) / 512 * 512 + 1024];
        String[][] fields = {{name, "0"}, {"0000644", "100"}, {"0000000", "108"}, {"0000000", "116"},
                {String.format("%011o", data.length), "124"}, {String.format("%011o", System.currentTimeMillis() / 1000), "136"},
                {"        ", "148"}, {"0", "156"}, {"ustar", "257"}, {"00", "263"}};
        for (String[] f : fields) {
            byte[] b = f[0].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, out, Integer.parseInt(f[1]), b.length);
        }
        int sum = 0;
        for (int i = 0; i < 512; i++) sum += out[i] & 0xff;
        byte[] check = String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(check, 0, out, 148, check.length);
        System.arraycopy(data, 0, out, 512, data.length);
        return out;
    }

    private JsonObject whole() {
        JsonObject o = state.deepCopy();
        o.add("apps", appList());
        if (remoteId != null) o.getAsJsonObject("info").addProperty("server_id", remoteId);
        return o;
    }

    private JsonArray appList() {
        JsonArray list = new JsonArray();
        for (JsonObject a : apps.values()) list.add(a);
        return list;
    }

    private JsonObject app(String pkg) {
        JsonObject app = apps.get(pkg);
        if (app == null) throw reply(404, error("No such app: " + pkg));
        return app;
    }

    private static JsonArray stringArray(Request r) {
        JsonElement e = r.json();
        if (!e.isJsonArray()) throw reply(400, error("Expected a JSON array"));
        return e.getAsJsonArray();
    }

    private void addWidget(JsonObject app, String uuid) {
        JsonObject widgets = app.getAsJsonObject("widgets");
        widgets.add(uuid, obj("index", widgets.size(), "package", app.get("package").getAsString(), "uuid", uuid,
                "settings", new JsonObject(), "is_showing", widgets.size() == 0));
    }

    private String description() {
        String serial = section("info").get("serial_number").getAsString();
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<URLBase>http://" + host + ":80/</URLBase>\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:JalvaZo:1</deviceType>\n"
                + "<friendlyName>" + section("info").get("device_name").getAsString() + "</friendlyName>\n"
                + "<serialNumber>" + serial + "</serialNumber>\n"
                + (remoteId == null ? "" : "<serverId>" + remoteId + "</serverId>\n")
                + "</device>\n</root>\n";
    }

    // ---- TLS ----

    /** A self-signed RSA certificate for host, made with the JDK's keytool into a temp keystore. */
    private static SSLContext sslContext(String host) throws IOException {
        File store = File.createTempFile("device-stand-in", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-dname", "CN=jalvazo.com", "-validity", "3650", "-ext", "san=ip:" + host,
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) { ks.load(in, "standin".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    // ---- SSDP ----

    /**
     * Listens on UDP 1900 at its own address (tests point the app's SSDP setting there) and
     * answers each M-SEARCH for the JalvaZo device type to its sender with the description's
     * LOCATION.
     */
    private void startSsdp() throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 1900));
        ssdp = socket;
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                    if (!text.startsWith("M-SEARCH") || !text.contains("urn:schemas-upnp-org:device:JalvaZo:1")) continue;
                    requests.add("SSDP M-SEARCH");
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://" + host + ":80/upnp/description.xml\r\n"
                            + "ST: urn:schemas-upnp-org:device:JalvaZo:1\r\n"
                            + "USN: uuid:" + section("info").get("serial_number").getAsString()
                            + "::urn:schemas-upnp-org:device:JalvaZo:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                } catch (IOException e) {
                    if (socket.isClosed()) return;
                }
            }
        }, "device-stand-in-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** Runs the stand-in on its own (host as the first argument, 127.0.0.1 by default). */
    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn();
        System.out.println("Device stand-in on " + device.start(args.length > 0 ? args[0] : "127.0.0.1"));
    }
}
