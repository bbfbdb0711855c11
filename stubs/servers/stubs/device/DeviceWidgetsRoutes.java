/*
 * The widgets' and schedule's part of the device stand-in (test-side code, not part of the app).
 * The stand-in keeps an app's widgets by uuid; the app reads them as a list (DeviceApp.widgets), so
 * the app routes answer them as one, in index order. Added here: a widget cloned (apps/P/U/clone,
 * a new uuid while the app is under its widget_install_limit), shown (apps/P/U/show), its working
 * mode and settings set (apps/P/U/modes/M, apps/P/U/settings), and the schedule: GET schedule/
 * ({entries, sound}), POST schedule/entries (a new id; an entry without days or for an unknown
 * widget is refused with 400), PUT and DELETE schedule/entries?id=, PUT schedule/sound.
 * install(device) adds the routes once.
 */
package stubs.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DeviceWidgetsRoutes {

    private static final String API = "/api/v1";
    private static final String WIDGET = API + "/apps/([^/]+)/([^/]+)";
    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    private DeviceWidgetsRoutes() {
    }

    public static synchronized void install(final DeviceStandIn device) {
        if (!INSTALLED.add(device)) return;
        synchronized (device) {
            JsonObject schedule = device.section("schedule");
            schedule.add("entries", new JsonArray());
            schedule.add("sound", device.obj("id", "bell", "sound_on", true, "category", "notifications"));
        }
        device.route("GET", API + "/apps", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject app : device.apps.values()) list.add(asListed(app));
            return list;
        });
        device.route("GET", API + "/apps/((?!status$)[^/]+)", r -> asListed(app(device, r.group(1))));
        device.route("GET", WIDGET + "/clone", r -> {
            JsonObject app = app(device, r.group(1));
            JsonObject widgets = app.getAsJsonObject("widgets");
            JsonObject widget = widget(app, r.group(2));
            if (widgets.size() >= app.get("widget_install_limit").getAsInt()) {
                throw DeviceStandIn.reply(409, DeviceStandIn.error("Widget install limit reached"));
            }
            JsonObject copy = widget.deepCopy();
            String uuid = UUID.randomUUID().toString();
            copy.addProperty("uuid", uuid);
            copy.addProperty("index", maxIndex(device) + 1);
            copy.addProperty("is_showing", false);
            widgets.add(uuid, copy);
            return copy;
        });
        device.route("GET", WIDGET + "/show", r -> {
            JsonObject shown = widget(app(device, r.group(1)), r.group(2));
            for (JsonObject app : device.apps.values()) {
                for (Map.Entry<String, JsonElement> w : app.getAsJsonObject("widgets").entrySet()) {
                    w.getValue().getAsJsonObject().addProperty("is_showing", w.getValue() == shown);
                }
            }
            return null;
        });
        device.route("PUT", WIDGET + "/modes/([^/]+)", r -> {
            JsonObject widget = widget(app(device, r.group(1)), r.group(2));
            if (!widget.has("working_modes")) widget.add("working_modes", new JsonObject());
            widget.getAsJsonObject("working_modes").add(r.group(3), r.jsonObject());
            return null;
        });
        device.route("PUT", WIDGET + "/settings", r -> {
            JsonObject settings = widget(app(device, r.group(1)), r.group(2)).getAsJsonObject("settings");
            for (Map.Entry<String, JsonElement> e : r.jsonObject().entrySet()) settings.add(e.getKey(), e.getValue());
            return settings;
        });
        device.route("GET", API + "/schedule/?", r -> device.section("schedule"));
        device.route("POST", API + "/schedule/entries", r -> {
            JsonObject entry = checkedEntry(device, r.jsonObject());
            entry.addProperty("id", UUID.randomUUID().toString());
            entries(device).add(entry);
            return entry.get("id");
        });
        device.route("PUT", API + "/schedule/entries", r -> {
            int i = entryIndex(device, r.query.get("id"));
            JsonObject entry = checkedEntry(device, r.jsonObject());
            entry.addProperty("id", r.query.get("id"));
            entries(device).set(i, entry);
            return entry.get("id");
        });
        device.route("DELETE", API + "/schedule/entries", r -> {
            entries(device).remove(entryIndex(device, r.query.get("id")));
            return null;
        });
        device.route("PUT", API + "/schedule/sound", r -> {
            JsonObject sound = device.section("schedule").getAsJsonObject("sound");
            for (Map.Entry<String, JsonElement> e : r.jsonObject().entrySet()) sound.add(e.getKey(), e.getValue());
            return null;
        });
    }

    /** The schedule's entries, as the device keeps them. */
    public static JsonArray entries(DeviceStandIn device) {
        return device.section("schedule").getAsJsonArray("entries");
    }

    private static JsonObject app(DeviceStandIn device, String pkg) {
        JsonObject app = device.apps.get(pkg);
        if (app == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such app: " + pkg));
        return app;
    }

    private static JsonObject widget(JsonObject app, String uuid) {
        JsonElement w = app.getAsJsonObject("widgets").get(uuid);
        if (w == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such widget: " + uuid));
        return w.getAsJsonObject();
    }

    /** The app as the app reads it: its widgets as a list in index order. */
    static JsonObject asListed(JsonObject app) {
        JsonObject copy = app.deepCopy();
        List<JsonObject> widgets = new ArrayList<>();
        for (Map.Entry<String, JsonElement> w : app.getAsJsonObject("widgets").entrySet()) widgets.add(w.getValue().getAsJsonObject());
        widgets.sort(Comparator.comparingInt(w -> w.get("index").getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject w : widgets) list.add(w);
        copy.add("widgets", list);
        return copy;
    }

    private static int maxIndex(DeviceStandIn device) {
        int max = -1;
        for (JsonObject app : device.apps.values()) {
            for (Map.Entry<String, JsonElement> w : app.getAsJsonObject("widgets").entrySet()) {
                max = Math.max(max, w.getValue().getAsJsonObject().get("index").getAsInt());
            }
        }
        return max;
    }

    /** An entry needs a time, at least one day (0-6) and an installed widget. */
    private static JsonObject checkedEntry(DeviceStandIn device, JsonObject entry) {
        JsonElement days = entry.get("days");
        if (days == null || !days.isJsonArray() || days.getAsJsonArray().size() == 0) {
            throw DeviceStandIn.reply(400, DeviceStandIn.error("An entry needs at least one day"));
        }
        for (JsonElement day : days.getAsJsonArray()) {
            if (day.getAsInt() < 0 || day.getAsInt() > 6) throw DeviceStandIn.reply(400, DeviceStandIn.error("No such day: " + day));
        }
        if (!entry.has("time") || entry.get("time").isJsonNull()) throw DeviceStandIn.reply(400, DeviceStandIn.error("An entry needs a time"));
        String widgetId = entry.has("widget_id") && !entry.get("widget_id").isJsonNull() ? entry.get("widget_id").getAsString() : "";
        boolean known = false;
        for (JsonObject app : device.apps.values()) known |= app.getAsJsonObject("widgets").has(widgetId);
        if (!known) throw DeviceStandIn.reply(400, DeviceStandIn.error("No such widget: " + widgetId));
        return entry;
    }

    private static int entryIndex(DeviceStandIn device, String id) {
        JsonArray entries = entries(device);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getAsJsonObject().get("id").getAsString().equals(id)) return i;
        }
        throw DeviceStandIn.reply(404, DeviceStandIn.error("No such entry: " + id));
    }
}
