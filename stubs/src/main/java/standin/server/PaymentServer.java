/*
 * Stand-in for the game's payment server (payment.vendor.example), not the real service.
 * /payment/order makes an order for what was sent (a JSON body or a form: fpid and product_id are
 * needed) and answers its new id; /payment/callback records the verification request and answers
 * from it: an unknown order or another user's is refused; the purchase itself is not verified,
 * since the server holds no store key to check its signature with (none is made). The runner and
 * tests read the orders and requests back.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {

    /** The orders made, by order id: the fields sent. */
    private static final Map<String, Map<String, String>> ORDERS = new LinkedHashMap<>();
    /** Every callback (verification request) received, in order. */
    private static final List<Map<String, String>> CALLBACKS = new ArrayList<>();
    private static int count;

    private PaymentServer() {
    }

    public static void register() {
        StandinServers.route("payment.vendor.example", "/payment/order", PaymentServer::order);
        StandinServers.route("payment.vendor.example", "/payment/callback", PaymentServer::callback);
    }

    /** The fields of the orders made, by order id. */
    public static synchronized Map<String, Map<String, String>> orders() {
        return new LinkedHashMap<>(ORDERS);
    }

    /** The verification requests received, in order. */
    public static synchronized List<Map<String, String>> callbacks() {
        return new ArrayList<>(CALLBACKS);
    }

    private static void order(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(StandinServers.body(exchange));
        String answer;
        synchronized (PaymentServer.class) {
            String missing = fields.getOrDefault("fpid", "").isEmpty() ? "fpid"
                    : fields.getOrDefault("product_id", "").isEmpty() ? "product_id" : null;
            if (missing != null) {
                answer = "{\"code\":40001,\"msg\":\"" + missing + " is missing\"}";
            } else {
                String orderId = fields.getOrDefault("appid", "") + "-" + fields.get("product_id") + "-"
                        + System.currentTimeMillis() + "-" + (++count);
                ORDERS.put(orderId, fields);
                answer = "{\"code\":0,\"msg\":\"\",\"data\":{\"order_id\":" + JSONObject.quote(orderId) + "}}";
            }
        }
        StandinServers.respond(exchange, 200, answer);
    }

    private static void callback(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(StandinServers.body(exchange));
        String answer;
        synchronized (PaymentServer.class) {
            CALLBACKS.add(fields);
            Map<String, String> order = ORDERS.get(fields.getOrDefault("order_id", ""));
            if (fields.containsKey("order_id") && order == null) {
                answer = "{\"code\":40004,\"message\":\"unknown order\"}";
            } else if (order != null && !order.get("fpid").equals(fields.get("fpid"))) {
                answer = "{\"code\":40003,\"message\":\"order of another user\"}";
            } else {
                // The store's purchase signature is checked with the game's store key; none is held here.
                answer = "{\"code\":40005,\"message\":\"purchase not verified: no store key\"}";
            }
        }
        StandinServers.respond(exchange, 200, answer);
    }

    /** The fields of a JSON object body or of a form body. */
    private static Map<String, String> fields(String body) {
        if (!body.trim().startsWith("{")) {
            return StandinServers.form(body);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            fields.put("error", e.getMessage());
        }
        return fields;
    }
}
