/*
 * The device's web pages (test-side code, not part of the app): pages a widget app serves from the
 * device (GET /web/<path>), each shown only to the account it was published for (HTTP basic
 * credentials whose password is that account's api key, as the app sends them); others get 401.
 * page(device, path, html, apiKey) publishes one; the route is added once.
 */
package stubs.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceWebPagesRoutes {

    private static final Map<DeviceStandIn, Map<String, String[]>> PAGES = new ConcurrentHashMap<>();

    private DeviceWebPagesRoutes() {
    }

    public static synchronized void page(final DeviceStandIn device, String path, String html, String apiKey) {
        Map<String, String[]> pages = PAGES.get(device);
        if (pages == null) {
            final Map<String, String[]> published = new ConcurrentHashMap<>();
            device.route("GET", "/web/(.+)", r -> {
                String[] page = published.get(r.group(1));
                if (page == null) throw DeviceStandIn.reply(404, DeviceStandIn.error("No such page: " + r.group(1)));
                if (!page[1].equals(r.password())) throw DeviceStandIn.reply(401, DeviceStandIn.error("Sign in to see this page"));
                return page[0];
            });
            PAGES.put(device, pages = published);
        }
        pages.put(path, new String[] {html, apiKey});
    }
}
