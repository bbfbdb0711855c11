/*
 * The device's system settings' part of the device stand-in (test-side code, not part of the app):
 * its privacy choices and the agreements they confirm, and the start of a software update.
 * install(device) adds the routes once:
 *   PUT  /api/v1/privacy   merges allow_send_stats / auto_send_crash; confirmed_stat_agreement and
 *                          confirmed_crash_agreement become the confirmed_version of the device's
 *                          stats_agreement / crash_agreement
 *   POST /api/v1/upgrade   starts the update the device has (info.update_available: its status
 *                          becomes "updating"); 400 when it has none
 * The values they answer are worked out from the device's state.
 */
package stubs.device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class DeviceSystemRoutes {

    private static final String API = "/api/v1";

    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    private DeviceSystemRoutes() {
    }

    public static synchronized void install(final DeviceStandIn device) {
        if (!INSTALLED.add(device)) return;
        device.route("PUT", API + "/privacy/?", r -> {
            JsonObject privacy = device.section("privacy");
            for (Map.Entry<String, JsonElement> e : r.jsonObject().entrySet()) {
                String agreement = e.getKey().equals("confirmed_stat_agreement") ? "stats_agreement"
                        : e.getKey().equals("confirmed_crash_agreement") ? "crash_agreement" : null;
                if (agreement == null) {
                    privacy.add(e.getKey(), e.getValue());
                } else if (privacy.has(agreement)) {
                    privacy.getAsJsonObject(agreement).add("confirmed_version", e.getValue());
                }
            }
            return privacy;
        });
        device.route("POST", API + "/upgrade", r -> {
            JsonElement update = device.section("info").get("update_available");
            if (update == null || !update.isJsonObject()) throw DeviceStandIn.reply(400, DeviceStandIn.error("No update available"));
            update.getAsJsonObject().addProperty("status", "updating");
            return null;
        });
    }
}
