/*
 * The device settings' part of the device stand-in (test-side code, not part of the app): the
 * regions the device offers and its locale (i18n), the texts it can show and the chosen one
 * (display/text), and the privacy agreements' versions. The device state (GET /api/v1, which the
 * settings screens read with apps) answers the apps as the app reads them, widgets as a list.
 * install(device) adds the routes and the state they read once; the values they answer are worked
 * out from the device's state.
 */
package stubs.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class DeviceSettingsRoutes {

    private static final String API = "/api/v1";

    private DeviceSettingsRoutes() {
    }

    /** Regions by code, as GET i18n/regions lists them; PUT i18n/locale takes a locale of one of them. */
    public static final String[][] REGIONS = {{"US", "United States"}, {"GB", "United Kingdom"}, {"DE", "Germany"}};

    /** Ways the device can show its text (scroll type, title, speed changeable), as GET display/text/list lists them. */
    public static final String[][] TEXTS = {{"none", "Still", "false"}, {"scroll", "Scrolling", "true"}, {"once", "Scroll once", "true"}};

    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    public static synchronized void install(final DeviceStandIn device) {
        if (!INSTALLED.add(device)) return;
        synchronized (device) {
            JsonObject info = device.section("info");
            info.addProperty("locale", "en_US");
            JsonArray capabilities = info.getAsJsonArray("software_capabilities");
            capabilities.add("jalvazo.software.locale.change");
            device.section("display").add("text", text(device, TEXTS[1]));
            JsonObject privacy = device.section("privacy");
            privacy.add("stats_agreement", device.obj("confirmed_version", 1, "current_version", 1, "text_url", "https://127.0.0.1/stats"));
            privacy.add("crash_agreement", device.obj("confirmed_version", 1, "current_version", 1, "text_url", "https://127.0.0.1/crash"));
        }
        device.route("GET", API + "/?", r -> {
            JsonObject whole = device.state.deepCopy();
            JsonArray apps = new JsonArray();
            for (JsonObject app : device.apps.values()) apps.add(DeviceWidgetsRoutes.asListed(app));
            whole.add("apps", apps);
            if (device.remoteId != null) whole.getAsJsonObject("info").addProperty("server_id", device.remoteId);
            // Asked for some sections (?info=1&apps=1), the device answers only those.
            if (!r.query.isEmpty()) whole.keySet().retainAll(r.query.keySet());
            return whole;
        });
        device.route("GET", API + "/i18n/regions", r -> {
            JsonArray list = new JsonArray();
            for (String[] region : REGIONS) list.add(device.obj("code", region[0], "region", region[1]));
            return list;
        });
        device.route("PUT", API + "/i18n/locale", r -> {
            JsonElement locale = r.jsonObject().get("locale");
            if (locale == null || !locale.isJsonPrimitive()) throw DeviceStandIn.reply(400, DeviceStandIn.error("locale is required"));
            String code = locale.getAsString().substring(locale.getAsString().lastIndexOf('_') + 1);
            for (String[] region : REGIONS) {
                if (region[0].equalsIgnoreCase(code)) {
                    device.section("info").add("locale", locale);
                    return "\"" + locale.getAsString() + "\"";
                }
            }
            throw DeviceStandIn.reply(400, DeviceStandIn.error("Unsupported locale"));
        });
        device.route("GET", API + "/display/text/list", r -> {
            JsonArray list = new JsonArray();
            for (String[] text : TEXTS) list.add(text(device, text));
            return list;
        });
        device.route("PUT", API + "/display/text", r -> {
            JsonObject body = r.jsonObject();
            JsonElement type = body.get("scroll_type");
            for (String[] known : TEXTS) {
                if (type != null && type.isJsonPrimitive() && known[0].equals(type.getAsString())) {
                    JsonObject text = text(device, known);
                    if (body.has("scroll_speed") && Boolean.parseBoolean(known[2])) text.add("scroll_speed", body.get("scroll_speed"));
                    device.section("display").add("text", text);
                    return null;
                }
            }
            throw DeviceStandIn.reply(400, DeviceStandIn.error("Unknown scroll_type"));
        });
    }

    private static JsonObject text(DeviceStandIn device, String[] text) {
        return device.obj("title", text[1], "scroll_type", text[0], "supports_speed_change", Boolean.parseBoolean(text[2]), "scroll_speed", 0.5);
    }
}
