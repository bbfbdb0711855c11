/*
 * The first setup's part of the device stand-in (test-side code, not part of the app): the device,
 * reached over its hotspot, is given a Wi-Fi network (PUT setup/wifi), joins it when the password
 * fits the network it sees, and registers with the cloud under the account whose api key it was
 * given (PUT setup/account); GET setup/status then answers how that went (the app's SetupStatus
 * codes: 3 registered, 10 wrong Wi-Fi credentials, 12 network not found, 20 joined a network without
 * internet (NO_INTERNET), 31 the server refused the account). PUT setup/confirm lists the device in
 * the cloud under that account and answers its id. Until then the device is in setup and answers
 * the setup account (no key) over its hotspot: the given key guards its API (DeviceStandIn.apiKey)
 * only from the confirm on. install(device, cloud) adds the routes once.
 */
package stubs.device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import stubs.cloud.CloudStandIn;

public final class DeviceSetupRoutes {

    private static final String API = "/api/v1";

    /** Passwords of the secured networks in the device's wifiList, by essid (open ones have none). */
    public static final Map<String, String> PASSWORDS = new LinkedHashMap<>();

    static {
        PASSWORDS.put("Home", "home-secret");
    }

    /** Networks of the device's wifiList that it joins but that give it no way to the internet, by essid. */
    public static final Set<String> NO_INTERNET = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final Set<DeviceStandIn> INSTALLED = new HashSet<>();

    /** The api key each device was given in setup, not yet confirmed. */
    private static final Map<DeviceStandIn, String> GIVEN = new java.util.concurrent.ConcurrentHashMap<>();

    private DeviceSetupRoutes() {
    }

    public static synchronized void install(final DeviceStandIn device, final CloudStandIn cloud) {
        if (!INSTALLED.add(device)) return;
        device.route("PUT", API + "/setup/account", r -> {
            JsonObject o = r.jsonObject();
            JsonElement key = o.get("api_key");
            if (key == null || key.isJsonNull() || key.getAsString().isEmpty()) throw DeviceStandIn.reply(400, DeviceStandIn.error("api_key is required"));
            GIVEN.put(device, key.getAsString());
            if (o.has("locale")) device.section("info").add("locale", o.get("locale"));
            return null;
        });
        device.route("PUT", API + "/setup/cancel", r -> {
            GIVEN.remove(device);
            device.apiKey = null;
            return null;
        });
        device.route("PUT", API + "/setup/wifi", r -> {
            JsonObject wanted = r.jsonObject();
            JsonElement essid = wanted.get("essid");
            if (essid == null || !essid.isJsonPrimitive()) throw DeviceStandIn.reply(400, DeviceStandIn.error("essid is required"));
            device.setupStatus = status(device, cloud, essid.getAsString(), wanted.get("password"));
            if (device.setupStatus == 3) {
                // Joined: the device is on that network now (it keeps no password in its state).
                JsonObject wifi = device.section("wifi");
                for (Map.Entry<String, JsonElement> e : wanted.entrySet()) {
                    if (!e.getKey().equals("password")) wifi.add(e.getKey(), e.getValue());
                }
                wifi.addProperty("active", true);
            }
            return null;
        });
        device.route("PUT", API + "/setup/confirm", r -> {
            String key = GIVEN.get(device);
            CloudStandIn.Account account = key == null ? null : cloud.accountByApiKey(key);
            if (device.setupStatus != 3 || account == null) throw DeviceStandIn.reply(409, DeviceStandIn.error("Not registered"));
            JsonObject info = device.section("info");
            String sn = info.get("serial_number").getAsString();
            CloudStandIn.Device listed = cloud.addDevice(account.email, "dev-" + sn + "-" + account.userId,
                    info.get("device_name").getAsString(), device.host());
            listed.sn = sn;
            listed.ssid = device.section("wifi").get("essid").getAsString();
            device.remoteId = listed.id;
            device.apiKey = GIVEN.remove(device);
            return device.obj("server_id", listed.id);
        });
    }

    /** The setup status after joining essid with the password sent: the network must be seen and the password fit. */
    private static int status(DeviceStandIn device, CloudStandIn cloud, String essid, JsonElement password) {
        boolean seen = false;
        for (JsonElement network : device.wifiList) {
            if (essid.equals(network.getAsJsonObject().get("essid").getAsString())) seen = true;
        }
        if (!seen) return 12;
        String expected = PASSWORDS.get(essid);
        String sent = password == null || password.isJsonNull() ? null : password.getAsString();
        if (expected != null && !expected.equals(sent)) return 10;
        if (NO_INTERNET.contains(essid)) return 20;
        String key = GIVEN.get(device);
        return key != null && cloud.accountByApiKey(key) != null ? 3 : 31;
    }
}
