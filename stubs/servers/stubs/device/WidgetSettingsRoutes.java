/*
 * The widget settings' part of the device stand-in (test-side code, not part of the app). An app
 * on the device describes its widgets' settings with a JSON schema (settings_schema: the
 * properties, each with an id, a type and maybe a format, class, enum, minimum and maximum) and a
 * descriptor (settings_descriptor: the titled entries, grouped by options, that the app shows).
 * describe(device, pkg) gives an app such a description: a text, a number (1-7), a time, a list
 * and the widget's alarms. PUT apps/P/U/settings here checks each sent value against its
 * property in the app's schema (its type, enum and bounds; 400 when it does not fit) before the
 * widget keeps it. install(device) adds the route once.
 */
package stubs.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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

    /** Gives the app a settings schema and descriptor (see the top of this file). */
    public static void describe(DeviceStandIn device, String pkg) {
        install(device);
        synchronized (device) {
            JsonObject properties = new JsonObject();
            properties.add("title", device.obj("id", "title", "type", "string"));
            properties.add("days", device.obj("id", "days", "type", "integer", "minimum", 1, "maximum", 7, "default", 3));
            properties.add("update_at", device.obj("id", "update_at", "type", "string", "format", "time", "default", "06:00"));
            JsonArray units = new JsonArray();
            units.add("metric");
            units.add("imperial");
            properties.add("units", device.obj("id", "units", "type", "string", "enum", units, "default", "metric"));
            properties.add("alarms", device.obj("id", "alarms", "type", "object", "class", "alarms"));
            JsonObject app = device.apps.get(pkg);
            app.add("settings_schema", device.obj("type", "object", "properties", properties));
            JsonArray options = new JsonArray();
            options.add(device.obj("id", "title", "title", "Title"));
            options.add(device.obj("id", "days", "title", "Days"));
            options.add(device.obj("id", "update_at", "title", "Update at"));
            options.add(device.obj("id", "units", "title", "Units"));
            JsonArray descriptor = new JsonArray();
            descriptor.add(device.obj("title", "Forecast", "options", options));
            descriptor.add(device.obj("id", "alarms", "title", "Alarms"));
            app.add("settings_descriptor", descriptor);
        }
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
