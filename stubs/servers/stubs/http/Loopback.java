/*
 * What the HTTP stand-ins share (test-side code, not part of the app): their server on a free port of
 * 127.0.0.1 and the reading of a query or form body.
 */
package stubs.http;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class Loopback {

    private Loopback() {
    }

    /** Starts a server on a free port of 127.0.0.1 that hands every request to handler, on executor (null: the server's own thread). */
    public static HttpServer serve(HttpHandler handler, Executor executor) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** The server's base address (no trailing slash). */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The parameters of a raw query or form body (null: none), decoded, in order; a name without "=" has the value "". */
    public static Map<String, String> form(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // When a name appears more than once, only its last value is kept, because each later
            // put replaces the earlier one.
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
