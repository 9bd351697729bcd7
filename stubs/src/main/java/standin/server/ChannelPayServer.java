/*
 * Stand-in for the channel's pay server (payment-sandbox.example, /payment-assist/pay/): reads the
 * form field "order" and answers {"status":1} for an order that a test's own call marked paid,
 * {"status":0} (unpaid) for any other. It keeps each order it was sent.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelPayServer {

    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final List<String> received = new ArrayList<>();

    private ChannelPayServer() {
    }

    static void register() {
        StandinServers.route("payment-sandbox.example", "/payment-assist/pay/", ChannelPayServer::pay);
    }

    /** A test's own call (by reflection: not public, so no script reaches it): the order counts as paid from now on. */
    static void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** The orders sent so far, oldest first. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void pay(HttpExchange exchange) throws IOException {
        String order = StandinServers.form(StandinServers.body(exchange)).get("order");
        synchronized (received) {
            received.add(order);
        }
        StandinServers.respond(exchange, 200, "{\"status\":" + (order != null && paid.contains(order) ? 1 : 0) + "}");
    }
}
