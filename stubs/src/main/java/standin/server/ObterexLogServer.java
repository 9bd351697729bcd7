/*
 * Stand-in for the Obterex log servers (BI at log.gamevendor.example, RUM at
 * rum.gamevendor.example), a game's servers: not the real service. It checks each POST's
 * signature md5("tag:timestamp:appKey") with the app key of the tag's app and that "num" counts
 * the body's lines, then keeps every event line; the runner and tests read them back.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObterexLogServer {

    /** App tag to app key, as the config server hands them out. */
    static final Map<String, String> APP_KEYS = new ConcurrentHashMap<>();

    /** Every event received, as "bi <tag> <json>" or "rum <tag> <json>". */
    private static final List<String> EVENTS = new ArrayList<>();

    private ObterexLogServer() {
    }

    static void register() {
        StandinServers.route("log.gamevendor.example", "/", exchange -> collect(exchange, "bi"));
        StandinServers.route("rum.gamevendor.example", "/", exchange -> collect(exchange, "rum"));
    }

    /** The names of the events received by one server ("bi" or "rum"), in order. */
    public static List<String> eventNames(String server) {
        List<String> names = new ArrayList<>();
        for (String event : events(server)) {
            names.add(eventName(event));
        }
        return names;
    }

    /** The events (JSON text) received by one server ("bi" or "rum"), in order. */
    public static List<String> events(String server) {
        List<String> found = new ArrayList<>();
        synchronized (EVENTS) {
            for (String line : EVENTS) {
                String[] parts = line.split(" ", 3);
                if (parts[0].equals(server)) {
                    found.add(parts[2]);
                }
            }
        }
        return found;
    }

    /** The last event of that name received by one server, or null. */
    public static String lastEvent(String server, String name) {
        String last = null;
        for (String event : events(server)) {
            if (name.equals(eventName(event))) {
                last = event;
            }
        }
        return last;
    }

    private static String eventName(String event) {
        try {
            return new JSONObject(event).optString("event");
        } catch (JSONException e) {
            return "";
        }
    }

    private static void collect(HttpExchange exchange, String server) throws IOException {
        Map<String, String> query = StandinServers.form(exchange.getRequestURI().getRawQuery());
        String tag = query.getOrDefault("tag", "");
        String appKey = APP_KEYS.get(tag);
        if (appKey == null && tag.lastIndexOf('.') > 0) {
            appKey = APP_KEYS.get(tag.substring(0, tag.lastIndexOf('.')));
        }
        String body = StandinServers.body(exchange);
        if (appKey == null) {
            StandinServers.respond(exchange, 404, "{\"status\":0,\"error\":\"unknown tag " + tag + "\"}");
            return;
        }
        String expected = ObterexConfigServer.md5(tag + ":" + query.get("timestamp") + ":" + appKey);
        if (!expected.equals(query.get("signature"))) {
            StandinServers.respond(exchange, 403, "{\"status\":0,\"error\":\"wrong signature\"}");
            return;
        }
        String[] lines = body.split("\n");
        if (!String.valueOf(lines.length).equals(query.get("num"))) {
            StandinServers.respond(exchange, 400, "{\"status\":0,\"error\":\"num does not match the lines\"}");
            return;
        }
        synchronized (EVENTS) {
            for (String line : lines) {
                EVENTS.add(server + " " + tag + " " + line);
                System.out.println("log server " + server + " " + tag + " " + eventName(line));
            }
        }
        StandinServers.respond(exchange, 200, "{\"status\":1,\"received\":" + lines.length + "}");
    }
}
