/*
 * The device-flow sign-in part of the device stand-in (test-side code, not part of the app): the
 * device, not the app, signs its widget in to a provider with the OAuth2 device flow. A widget that
 * can do so carries "device_flow": {"provider": base URL, "client_id", "scope"}; the device keeps
 * the flow's state and the token there. Added here:
 *   PUT  apps/P/U/invoke_action {"action_id": "deviceflow.start"}  asks the provider for a device
 *        code (POST provider/device/code); the state becomes NotAuthorized with the user code and
 *        the provider's verification address; a provider's refusal is answered with 502
 *        "deviceflow.deauth" drops the token and the widget's settings, the state NotStarted
 *   GET  apps/P/U/options/device_flow_state  {status, code, auth_url}; while NotAuthorized the
 *        device asks the provider's token endpoint (device-code grant) and, once granted, keeps the
 *        token and answers Authorized
 *   POST widgetProxy {widget, url, params, method}  the device calls url for the widget, putting its
 *        token where a param says {{access_token}}; {response_code, response_body (Base64),
 *        response_headers}
 * install(device) adds the routes once.
 */
package stubs.device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class DeviceFlowRoutes {

    private static final String API = "/api/v1";
    private static final String WIDGET = API + "/apps/([^/]+)/([^/]+)";
    private static final java.util.Set<DeviceStandIn> INSTALLED = new java.util.HashSet<>();

    private DeviceFlowRoutes() {
    }

    public static synchronized void install(final DeviceStandIn device) {
        if (!INSTALLED.add(device)) return;
        device.route("PUT", WIDGET + "/invoke_action", r -> {
            JsonObject flow = flow(widget(device, r.group(1), r.group(2)));
            String action = r.jsonObject().get("action_id").getAsString();
            if ("deviceflow.start".equals(action)) {
                Object[] answer = post(flow.get("provider").getAsString() + "/device/code",
                        "client_id=" + enc(flow.get("client_id").getAsString()) + "&scope=" + enc(flow.has("scope") ? flow.get("scope").getAsString() : ""));
                JsonObject code = (JsonObject) answer[1];
                if ((int) answer[0] != 200) throw DeviceStandIn.reply(502, DeviceStandIn.error("Provider refused: " + code.get("error").getAsString()));
                flow.addProperty("device_code", code.get("device_code").getAsString());
                flow.add("state", device.obj("status", "NotAuthorized", "code", code.get("user_code").getAsString(), "auth_url", code.get("verification_url").getAsString()));
                flow.remove("access_token");
            } else if ("deviceflow.deauth".equals(action)) {
                flow.remove("access_token");
                flow.remove("device_code");
                flow.add("state", device.obj("status", "NotStarted"));
                widget(device, r.group(1), r.group(2)).add("settings", new JsonObject());
            } else {
                throw DeviceStandIn.reply(400, DeviceStandIn.error("No such action: " + action));
            }
            return null;
        });
        device.route("GET", WIDGET + "/options/device_flow_state", r -> {
            JsonObject flow = flow(widget(device, r.group(1), r.group(2)));
            if (!flow.has("state")) flow.add("state", device.obj("status", "NotStarted"));
            JsonObject state = flow.getAsJsonObject("state");
            if ("NotAuthorized".equals(state.get("status").getAsString())) {
                Object[] answer = post(flow.get("provider").getAsString() + "/token",
                        "grant_type=" + enc("urn:ietf:params:oauth:grant-type:device_code") + "&client_id=" + enc(flow.get("client_id").getAsString())
                                + "&device_code=" + enc(flow.get("device_code").getAsString()));
                JsonObject token = (JsonObject) answer[1];
                if (token.has("access_token")) {
                    flow.addProperty("access_token", token.get("access_token").getAsString());
                    flow.add("state", device.obj("status", "Authorized"));
                }
            }
            return flow.get("state");
        });
        device.route("POST", API + "/widgetProxy", r -> {
            JsonObject request = r.jsonObject();
            JsonObject widget = null;
            for (JsonObject app : device.apps.values()) {
                JsonElement w = app.getAsJsonObject("widgets").get(request.get("widget").getAsString());
                if (w != null) widget = w.getAsJsonObject();
            }
            if (widget == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such widget"));
            String token = widget.has("device_flow") && flow(widget).has("access_token") ? flow(widget).get("access_token").getAsString() : "";
            StringBuilder query = new StringBuilder();
            if (request.has("params") && request.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> p : request.getAsJsonObject("params").entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(enc(p.getKey())).append('=')
                            .append(enc(p.getValue().getAsString().replace("{{access_token}}", token)));
                }
            }
            HttpURLConnection c = (HttpURLConnection) new URL(request.get("url").getAsString() + query).openConnection();
            int status = c.getResponseCode();
            byte[] body;
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) { body = in == null ? new byte[0] : in.readAllBytes(); }
            return device.obj("response_code", status, "response_body", Base64.getEncoder().encodeToString(body), "response_headers", new JsonObject());
        });
    }

    private static JsonObject widget(DeviceStandIn device, String pkg, String uuid) {
        JsonObject app = device.apps.get(pkg);
        JsonElement w = app == null ? null : app.getAsJsonObject("widgets").get(uuid);
        if (w == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such widget: " + uuid));
        return w.getAsJsonObject();
    }

    private static JsonObject flow(JsonObject widget) {
        JsonElement flow = widget.get("device_flow");
        if (flow == null) throw DeviceStandIn.reply(400, DeviceStandIn.error("The widget signs in to no provider"));
        return flow.getAsJsonObject();
    }

    /** POSTs a form to the provider: {status, the JSON answer}. */
    private static Object[] post(String url, String form) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Object[] {status, JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))};
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
