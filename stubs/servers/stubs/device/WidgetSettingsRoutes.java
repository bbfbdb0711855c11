/*
 * The widget settings' part of the device stand-in (test-side code, not part of the app). An app
 * on the device describes its widgets' settings with a JSON schema (settings_schema: the
 * properties, each with an id, a type and maybe a format, class, enum, minimum and maximum) and a
 * descriptor (settings_descriptor: the titled entries, grouped by options, that the app shows).
 * describe(device, pkg, settings...) gives an app such a description from the settings of setting(device, id)
 * (describe(device, pkg): a text, a number (1-7), a time, a list and the widget's alarms). The device starts
 * with preinstalled apps described so (preinstall: a clock, weather, stocks, calendar, radio and tweets app, one
 * widget each). PUT apps/P/U/settings here checks each sent value against its
 * property in the app's schema (its type, enum and bounds; 400 when it does not fit) before the
 * widget keeps it. install(device) adds the route once.
 */
package stubs.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public final class WidgetSettingsRoutes {

    private static final String WIDGET = "/api/v1/apps/([^/]+)/([^/]+)";
    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    private WidgetSettingsRoutes() {
    }

    public static synchronized void install(final DeviceStandIn device) {
        DeviceWidgetsRoutes.install(device);
        if (!INSTALLED.add(device)) return;
        device.route("PUT", WIDGET + "/settings", r -> {
            JsonObject app = device.apps.get(r.group(1));
            JsonElement w = app == null ? null : app.getAsJsonObject("widgets").get(r.group(2));
            if (w == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such widget: " + r.group(1) + "/" + r.group(2)));
            JsonObject sent = r.jsonObject();
            JsonObject properties = app.has("settings_schema")
                    ? app.getAsJsonObject("settings_schema").getAsJsonObject("properties") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                if (properties.has(e.getKey())) check(e.getKey(), properties.getAsJsonObject(e.getKey()), e.getValue());
            }
            JsonObject settings = w.getAsJsonObject().getAsJsonObject("settings");
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) settings.add(e.getKey(), e.getValue());
            return settings;
        });
    }

    /** Gives the app the settings schema and descriptor of a forecast group and the widget's alarms. */
    public static void describe(DeviceStandIn device, String pkg) {
        describe(device, pkg, "forecast", "alarms");
    }

    /**
     * Gives the app a settings schema and descriptor of these settings (see setting), in order; "forecast" is a
     * group titled Forecast of a text, a number (1-7), a time and a list.
     */
    public static void describe(DeviceStandIn device, String pkg, String... settings) {
        install(device);
        synchronized (device) {
            JsonObject properties = new JsonObject();
            JsonArray descriptor = new JsonArray();
            for (String id : settings) {
                if (id.equals("forecast")) {
                    JsonArray options = new JsonArray();
                    for (String option : new String[] {"title", "days", "update_at", "units"}) {
                        properties.add(option, setting(device, option));
                        options.add(device.obj("id", option, "title", TITLES.get(option)));
                    }
                    descriptor.add(device.obj("title", "Forecast", "options", options));
                } else {
                    properties.add(id, setting(device, id));
                    descriptor.add(device.obj("id", id, "title", TITLES.get(id)));
                }
            }
            JsonObject app = device.apps.get(pkg);
            app.add("settings_schema", device.obj("type", "object", "properties", properties));
            app.add("settings_descriptor", descriptor);
        }
    }

    /** The titles of the settings' rows, by id. */
    private static final Map<String, String> TITLES = new java.util.HashMap<>();

    static {
        String[] titles = {"title", "Title", "days", "Days", "update_at", "Update at", "units", "Units", "alarms", "Alarms",
                "city", "City", "place", "Place", "stock", "Symbol", "google", "Google account", "calendar", "Calendar",
                "stations", "Stations", "icon", "Icon", "twitter", "Twitter account", "twitter_user", "Twitter user"};
        for (int i = 0; i < titles.length; i += 2) TITLES.put(titles[i], titles[i + 1]);
    }

    /**
     * The schema property of a setting the apps here describe, by id: a text, a number, a time, a list, the widget's
     * alarms, a city of World Weather Online's search or of the maker's weather API, a stock symbol, the Google
     * Calendar sign-in and the calendar chosen with it, radio stations, an icon, the Twitter sign-in (its client:
     * the Twitter stand-in's twitter-client) and a Twitter user searched with it.
     */
    public static JsonObject setting(DeviceStandIn d, String id) {
        switch (id) {
            case "title": return d.obj("id", id, "type", "string");
            case "days": return d.obj("id", id, "type", "integer", "minimum", 1, "maximum", 7, "default", 3);
            case "update_at": return d.obj("id", id, "type", "string", "format", "time", "default", "06:00");
            case "units": return d.obj("id", id, "type", "string", "enum", List.of("metric", "imperial"), "default", "metric");
            case "alarms": return d.obj("id", id, "type", "object", "class", "alarms");
            case "city": return d.obj("id", id, "type", "string", "format", "city");
            case "place": return d.obj("id", id, "type", "object", "class", "jalvazo_geo_city", "api_key", "weather-key");
            case "stock": return d.obj("id", id, "type", "string", "format", "stock");
            case "google": return d.obj("id", id, "type", "object", "class", "calendar_credentials2",
                    "client_id", "google-client", "client_secret", "g-secret", "scope", "calendar");
            case "calendar": return d.obj("id", id, "type", "object", "class", "calendar");
            case "stations": return d.obj("id", id, "type", "array", "items", d.obj("type", "object", "class", "radiostation"));
            case "icon": return d.obj("id", id, "type", "object", "class", "icon");
            case "twitter": return d.obj("id", id, "type", "object", "class", "twitter_auth",
                    "consumer_key", "twitter-client", "consumer_secret", "t-secret");
            case "twitter_user": return d.obj("id", id, "type", "object", "class", "twitter_user");
            default: throw new IllegalArgumentException("No such setting: " + id);
        }
    }

    /** The apps the device ships with (preinstalled), one widget each, whose settings are the kinds above. */
    static void preinstall(DeviceStandIn device) {
        preinstalled(device, "com.jalvazo.clock", "Clock", "alarms", "icon");
        preinstalled(device, "com.jalvazo.weather", "Weather", "forecast", "city", "place");
        preinstalled(device, "com.jalvazo.stocks", "Stocks", "stock");
        preinstalled(device, "com.jalvazo.calendar", "Calendar", "google", "calendar");
        preinstalled(device, "com.jalvazo.radio", "Radio", "stations");
        preinstalled(device, "com.jalvazo.tweets", "Tweets", "twitter", "twitter_user");
    }

    private static void preinstalled(DeviceStandIn device, String pkg, String title, String... settings) {
        int index = device.apps.size();
        JsonObject app = device.addApp(pkg, title, "w-" + pkg.substring(pkg.lastIndexOf('.') + 1));
        app.addProperty("preinstalled", true);
        // One after another on the device, the first one shown.
        for (Map.Entry<String, JsonElement> w : app.getAsJsonObject("widgets").entrySet()) {
            w.getValue().getAsJsonObject().addProperty("index", index);
            w.getValue().getAsJsonObject().addProperty("is_showing", index == 0);
        }
        describe(device, pkg, settings);
    }

    private static void check(String key, JsonObject property, JsonElement value) {
        String type = property.has("type") ? property.get("type").getAsString() : "";
        boolean fits;
        if (value.isJsonNull()) {
            fits = true;
        } else if ("string".equals(type)) {
            fits = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
        } else if ("integer".equals(type)) {
            fits = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    && value.getAsDouble() == Math.rint(value.getAsDouble())
                    && (!property.has("minimum") || value.getAsLong() >= property.get("minimum").getAsLong())
                    && (!property.has("maximum") || value.getAsLong() <= property.get("maximum").getAsLong());
        } else if ("boolean".equals(type)) {
            fits = value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
        } else {
            fits = true;
        }
        if (fits && property.has("enum") && !value.isJsonNull()) {
            fits = property.getAsJsonArray("enum").contains(value.isJsonPrimitive() ? new JsonPrimitive(value.getAsString()) : value);
        }
        if (!fits) throw DeviceStandIn.reply(400, DeviceStandIn.error("Value of '" + key + "' does not fit its schema: " + value));
    }
}
