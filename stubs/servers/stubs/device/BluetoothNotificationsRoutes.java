/*
 * The Bluetooth notifications' part of the device stand-in (test-side code, not part of the app):
 * the apps whose phone notifications the device can show (supported_apps) and the ones chosen
 * (whitelist, package names; "*" stands for all other apps), and its Bluetooth LE state. install(device) adds the routes and
 * the state they read once:
 *   GET    /api/v1/device/bluetooth/notifications/filter                  {supported_apps, whitelist}
 *   PUT    /api/v1/device/bluetooth/notifications/filter/whitelist?apps=a,b  adds the packages
 *   DELETE /api/v1/device/bluetooth/notifications/filter/whitelist?apps=a,b  removes them
 *   GET    /api/v1/device/bluetooth/notifications/                        {devices, support_filtering}
 *   PUT    /api/v1/device/bluetooth/notifications/devices/{id}            body {enabled}: that phone's state
 */
package stubs.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class BluetoothNotificationsRoutes {

    private static final String FILTER = "/api/v1/device/bluetooth/notifications/filter";

    /** The supported apps: title, then its packages. */
    public static final String[][] APPS = {
            {"WhatsApp", "com.whatsapp"},
            {"Telegram", "org.telegram.messenger"},
            {"Viber", "com.viber.voip"},
            {"SMS", "com.google.android.apps.messaging", "com.android.mms"}};

    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    private BluetoothNotificationsRoutes() {
    }

    /** The device's chosen packages. */
    public static JsonArray whitelist(DeviceStandIn device) {
        synchronized (device) {
            return device.section("notifications_filter").getAsJsonArray("whitelist");
        }
    }

    /** The phones the device sends notifications to, by id: {enabled, ...}. */
    public static JsonObject phones(DeviceStandIn device) {
        synchronized (device) {
            return device.section("notifications").getAsJsonObject("devices");
        }
    }

    public static synchronized void install(final DeviceStandIn device) {
        if (!INSTALLED.add(device)) return;
        synchronized (device) {
            JsonArray apps = new JsonArray();
            for (int i = 0; i < APPS.length; i++) {
                JsonArray packages = new JsonArray();
                for (int p = 1; p < APPS[i].length; p++) packages.add(APPS[i][p]);
                apps.add(device.obj("title", APPS[i][0], "order", i, "packages", packages, "schemes", new JsonArray()));
            }
            JsonObject filter = device.section("notifications_filter");
            filter.add("supported_apps", apps);
            filter.add("whitelist", new JsonArray());
            device.section("notifications").add("devices", new JsonObject());
            device.section("bluetooth").add("low_energy", device.obj("active", true, "advertising", true, "connectable", true));
            device.section("notifications").addProperty("support_filtering", true);
        }
        device.route("GET", FILTER, r -> device.section("notifications_filter"));
        device.route("GET", "/api/v1/device/bluetooth/notifications/?", r -> device.section("notifications"));
        device.route("PUT", "/api/v1/device/bluetooth/notifications/devices/([^/]+)", r -> {
            synchronized (device) {
                device.section("notifications").getAsJsonObject("devices").add(r.group(1), r.jsonObject());
            }
            return null;
        });
        device.route("PUT", FILTER + "/whitelist", r -> {
            JsonArray whitelist = whitelist(device);
            for (String pkg : apps(r)) {
                if (!whitelist.contains(new JsonPrimitive(pkg))) whitelist.add(pkg);
            }
            return whitelist;
        });
        device.route("DELETE", FILTER + "/whitelist", r -> {
            JsonArray whitelist = whitelist(device);
            for (String pkg : apps(r)) whitelist.remove(new JsonPrimitive(pkg));
            return whitelist;
        });
    }

    private static String[] apps(DeviceStandIn.Request r) {
        String apps = r.query.get("apps");
        if (apps == null || apps.isEmpty()) throw DeviceStandIn.reply(400, DeviceStandIn.error("apps is required"));
        return apps.split(",");
    }
}
