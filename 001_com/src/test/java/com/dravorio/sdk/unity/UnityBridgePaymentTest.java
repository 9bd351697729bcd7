/*
 * Robolectric tests for product lookup and purchase through UnityBridge. BillingService holds the
 * store catalogue and records consumptions; PaymentServer records orders and verification
 * callbacks. setUp waits both for HandleInit and for the billing helper created by that init to
 * finish setup. startPurchase runs the shared login, enter-game and pay steps and checks the order
 * the server made; tests then answer the resulting buy intent through the shadow activity and read
 * HandlePay.
 */
package com.dravorio.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.core.GooglePaySub;
import com.dravorio.sdk.payment.google.core.IabHelper;
import com.dravorio.sdk.utils.ObjectSerializer;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.billing.BillingService;
import standin.server.PaymentServer;
import standin.server.StandinServers;

/** Products and payment through the billing stand-in and the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgePaymentTest {

    private Activity activity;
    private UnityBridge bridge;
    private int seen;
    private String orderId;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        // The catalogue has two products in different currencies. Their price_amount_micros of
        // 990000 and 4490000 match the amounts 0.99 and 4.49 that the localized products test
        // expects.
        BillingService.setProducts("[{\"productId\":\"gem_1\",\"title\":\"100 Gems\",\"description\":\"Gems\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"},"
                + "{\"productId\":\"gem_2\",\"title\":\"500 Gems\",\"description\":\"More gems\","
                + "\"price\":\"4,49 €\",\"price_amount_micros\":4490000,\"price_currency_code\":\"EUR\"}]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        seen = UnityPlayer.messages.size();
        bridge = new UnityBridge();
        bridge.setGameObjectName("Bridge");
        // the billing setup of this init goes on on its own thread, with a new helper
        java.lang.reflect.Field helper = GooglePaySub.class.getDeclaredField("iabHelper");
        helper.setAccessible(true);
        java.lang.reflect.Field setupDone = IabHelper.class.getDeclaredField("mSetupDone");
        setupDone.setAccessible(true);
        // The helper held before init is kept so the wait below can tell the new helper apart from
        // it.
        Object before = helper.get(PZGooglePlayIAP.getInstance());
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"callbackId\":\"cb1\"}");
        await("HandleInit");
        for (int i = 0; i < 500; i++) {
            Object current = helper.get(PZGooglePlayIAP.getInstance());
            // Setup counts as finished only for a helper other than the earlier one whose
            // mSetupDone is true. After 500 rounds the loop simply ends without failing.
            if (current != null && current != before && setupDone.getBoolean(current)) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void localizedProductsGivesTheStoreDetailsOfKnownProducts() throws Exception {
        // The unknown id "nope" is left out, so only two products come back.
        bridge.localizedProducts("[\"gem_1\",\"gem_2\",\"nope\"]");
        JSONObject answer = await("HandleLocalizedProducts");
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        // The answer's order is not assumed; each entry is checked against the product its
        // productId names.
        for (int i = 0; i < 2; i++) {
            JSONObject p = products.getJSONObject(i);
            boolean first = p.getString("productId").equals("gem_1");
            assertEquals(first ? "100 Gems" : "500 Gems", p.getString("title"));
            assertEquals(first ? "$0.99" : "4,49 €", p.getString("price"));
            assertEquals(first ? "USD" : "EUR", p.getString("currency"));
            assertEquals(first ? 0.99 : 4.49, p.getDouble("amount"), 0.001);
        }
    }

    @Test
    public void payMakesAnOrderAndTheCancelledPurchaseIsReported() throws Exception {
        Intent buy = startPurchase();
        // receiveResult calls the activity's onActivityResult, which MainActivity forwards to
        // PZPlatform and ObterexSdk.
        shadowOf(activity).receiveResult(buy, Activity.RESULT_CANCELED, new Intent());
        assertEquals(52002, await("HandlePay").getInt("code"));
    }

    @Test
    public void aPaidPurchaseFailsTheSignatureCheckAndIsNotConsumed() throws Exception {
        Intent buy = startPurchase();
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, markPaid("gem_1"));
        assertEquals(52005, await("HandlePay").getInt("code"));
        // The pause gives any late consumption or callback time to happen, so the empty checks
        // below mean that none happens at all.
        Thread.sleep(300);
        assertTrue(BillingService.consumed().isEmpty());
        for (Map<String, String> callback : PaymentServer.callbacks()) {
            assertNotEquals(orderId, callback.get("order_id"));
        }
    }

    @Test
    public void aPendingOrderIsSentForVerificationAgainByTheTimer() throws Exception {
        HashMap<String, Object> pending = new HashMap<>();
        pending.put("order_id", "1001-gem_1-pending");
        pending.put("fpid", "100001");
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        list.add(pending);
        // commit writes synchronously, so the pending list is in the preferences before the
        // re-init below.
        activity.getSharedPreferences("com.dravorio.sdk.google.iap", Activity.MODE_PRIVATE).edit()
                .putString("com.dravorio.google.iap.data.list", ObjectSerializer.serialize(list)).commit();
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"callbackId\":\"cb1\"}");
        boolean sent = false;
        // The test waits up to 1000 rounds of 20 ms, about 20 seconds, for the timer to send the
        // stored order to PaymentServer.
        for (int i = 0; i < 1000 && !sent; i++) {
            Thread.sleep(20);
            for (Map<String, String> callback : PaymentServer.callbacks()) {
                sent |= "1001-gem_1-pending".equals(callback.get("order_id"));
            }
        }
        assertTrue(sent);
    }

    @Test
    public void anOrderTheServerCannotMakeIsReported() throws Exception {
        bridge.login();
        await("HandleLogin");
        bridge.enterGame("{\"playerId\":\"p77\",\"serverId\":\"s3\"}");
        // The order endpoint answers 503, so pay answers 9999 instead of starting a purchase.
        StandinServers.route("payment.vendor.example", "/payment/order", e -> StandinServers.respond(e, 503, "down"));
        try {
            bridge.pay("{\"productId\":\"gem_1\",\"payload\":\"cargo-1\"}");
            assertEquals(9999, await("HandlePay").getInt("code"));
        } finally {
            // This runs even when the assertion fails, so later tests get PaymentServer's handling
            // back instead of the 503 route.
            PaymentServer.register();
        }
    }

    /** Logs in, enters the game and pays for gem_1 without amount and currency; returns the buy intent. */
    private Intent startPurchase() throws Exception {
        bridge.login();
        String userId = await("HandleLogin").getJSONObject("user").getString("userId");
        bridge.enterGame("{\"playerId\":\"p77\",\"serverId\":\"s3\"}");
        // Counting the orders first lets the check below confirm that this pay made exactly one
        // order.
        int orders = PaymentServer.orders().size();
        // No amount or currency is passed, yet the order must carry USD, the currency of gem_1 in
        // the catalogue.
        bridge.pay("{\"productId\":\"gem_1\",\"payload\":\"cargo-1\"}");
        ShadowActivity.IntentForResult started = null;
        // The purchase screen opens only after the order round trip, so the test polls for the
        // activity started for result.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertEquals(orders + 1, PaymentServer.orders().size());
        Map.Entry<String, Map<String, String>> order = null;
        // The loop keeps the last entry in the map's iteration order, and the checks treat that
        // entry as the order this pay made.
        for (Map.Entry<String, Map<String, String>> entry : PaymentServer.orders().entrySet()) {
            order = entry;
        }
        assertEquals("gem_1", order.getValue().get("product_id"));
        assertEquals(userId, order.getValue().get("fpid"));
        assertEquals("p77", order.getValue().get("game_uid"));
        assertEquals("USD", order.getValue().get("currency"));
        // The buy intent's developerPayload must be the server's order key, which ties the store
        // purchase to that order.
        assertEquals(order.getKey(), started.intent.getStringExtra("developerPayload"));
        orderId = order.getKey();
        return started.intent;
    }

    private JSONObject await(String method) throws Exception {
        // 750 rounds give about 15 seconds, longer than the 500-round waits elsewhere in these
        // tests.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                while (seen < UnityPlayer.messages.size()) {
                    String message = UnityPlayer.messages.get(seen++);
                    if (message.startsWith("Bridge." + method + "(")) {
                        return new JSONObject(message.substring(method.length() + 8, message.length() - 1));
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + method);
    }

    /** The billing stand-in's paid answer, which only a test may give. */
    private static Intent markPaid(String productId) throws Exception {
        // markPaid is private on BillingService, so it is reached by reflection; the invoke target
        // is null because the method is static.
        java.lang.reflect.Method markPaid = BillingService.class.getDeclaredMethod("markPaid", String.class);
        markPaid.setAccessible(true);
        return (Intent) markPaid.invoke(null, productId);
    }
}
