/*
 * Stand-in for the web services the app asks (World Weather Online and Google's geocoding API):
 * starts the two local servers that answer in their place. stubs/hosts points the services' host
 * names at their loopback addresses.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Starts the stand-in servers and holds what they share. */
public final class StandIns {

    /** Set once the servers are bound: Robolectric loads this class again in every sandbox. */
    private static final String MARKER = "standins.started";

    private StandIns() {
    }

    /** Brings both servers up, once per JVM. */
    public static synchronized void start() {
        if (System.getProperty(MARKER) != null) {
            return;
        }
        try {
            serve(WeatherServer.HOST, WeatherServer.PATH, new WeatherServer());
            serve(GeocodingServer.HOST, GeocodingServer.PATH, new GeocodingServer());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty(MARKER, "true");
    }

    private static void serve(String host, String path, HttpHandler handler) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(host, 80), 0);
        } catch (BindException e) {
            if (String.valueOf(e.getMessage()).contains("in use")) {
                return; // already up, started from another class loader of this JVM
            }
            throw e;
        }
        server.createContext(path, handler);
        // The dispatcher thread takes its daemon flag from the thread that starts it, and a daemon
        // one lets the JVM exit.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The request's query parameters, decoded as UTF-8. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** Answers 200 with the JSON text in UTF-8. */
    static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
