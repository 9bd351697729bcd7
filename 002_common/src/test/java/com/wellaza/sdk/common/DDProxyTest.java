/*
 * Drives the channel proxy (DDProxy) through the DDSDKCore facade under Robolectric, recording
 * every callback as one string in calls so a test can check which callbacks came, in what order
 * and with what text. Each test starts with init, whose success is posted to the main looper
 * rather than called inside init, so it only lands in calls once that looper is idled. The pay
 * tests idle it first, which makes the init entry index 0, and then compare only what follows it.
 * Pay talks to the servers that StandinServers.start brings up and answers asynchronously, so
 * awaitCalls keeps running the main looper until enough entries arrive. The other calls complete
 * before they return.
 */
package com.wellaza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.wellaza.sdk.common.params.LoginParam;
import com.wellaza.sdk.core.DDSDKCore;
import com.wellaza.sdk.core.openApi.SDKInterface;
import com.wellaza.sdk.core.util.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.server.ChannelPayServer;
import standin.server.StandinServers;

@RunWith(RobolectricTestRunner.class)
public class DDProxyTest {

    /**
     * Each callback appends one string here, and tests compare its toString or a sublist of it, so
     * the order of entries matters as much as their text.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void initCore() throws Exception {
        // setup() takes the activity through create, start and resume, so init gets a running
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback tags its message with whether it ran on the main looper's thread, which
        // lets the first test show that success is delivered on the UI thread.
        DDSDKCore.init(activity, "app-key-1", msg -> calls.add("init " + msg
                + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : " off ui")));
    }

    /** Init reads the init config, then posts initSucceed("success") to the UI thread. */
    @Test
    public void initSucceedsOnUiThreadAfterConfigRead() {
        // Still empty here, which shows the success callback was posted rather than called inside
        // init.
        assertTrue(calls.isEmpty());
        // The config was already read during init itself, before the looper ran.
        assertTrue(ShadowLog.getLogsForTag("ConfigReader").get(0).msg.startsWith("init config read"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init success on ui]", calls.toString());
    }

    /** Login hands a LoginParam with this device's id and the app key. */
    @Test
    public void loginGivesDeviceIdAndAppKey() {
        LoginParam[] got = new LoginParam[1];
        // No idling: the callback runs before login returns, so got[0] is already set when
        // checked.
        DDSDKCore.login((param, msg) -> got[0] = (LoginParam) param);
        assertNotNull(got[0]);
        // Compared against DeviceUtils's own id for the same activity.
        assertEquals(DeviceUtils.getDeviceId(activity), got[0].getDeviceId());
        assertEquals("app-key-1", got[0].getAppKey());
    }

    /** The pay server holds the order unpaid: failed with the code's message. */
    @Test
    public void payUnpaidOrderFails() throws Exception {
        StandinServers.start();
        pay("order-unpaid");
        // Index 0 holds the init entry that pay() flushed, so only the single pay result is
        // compared.
        assertEquals("[failed 支付成功，回调失败]", calls.subList(1, calls.size()).toString());
        // Shows the order id actually reached the channel pay server.
        assertTrue(ChannelPayServer.received().contains("order-unpaid"));
    }

    /** An order the test marked paid: succeed with its order id. */
    @Test
    public void payPaidOrderSucceeds() throws Exception {
        StandinServers.start();
        // Marked before pay starts, so the server answers this order as paid.
        markPaid("order-paid");
        pay("order-paid");
        assertEquals("[succeed order-paid 支付成功]", calls.subList(1, calls.size()).toString());
    }

    /** A second pay started before the first reply: each caller gets its own order's result, once. */
    @Test
    public void twoPaysEachGetTheirOwnResult() throws Exception {
        StandinServers.start();
        markPaid("order-first");
        // Flushes init first, so the init entry sits ahead of both pay results.
        shadowOf(Looper.getMainLooper()).idle();
        startPay("order-first", "first ");
        startPay("order-second", "second ");
        // Three entries means init plus one result per pay. Their arrival order is not fixed,
        // which is why contains is used rather than a list compare.
        awaitCalls(3);
        // Waits and runs the looper again, so that a late duplicate delivery would show up in the
        // size check below.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two pay results, so neither caller heard twice.
        assertEquals(2, calls.size() - 1);
        assertTrue(calls.contains("first succeed order-first 支付成功"));
        assertTrue(calls.contains("second failed 支付成功，回调失败"));
    }

    /** A zone id above zero, or else a zone name, completes the submit. */
    @Test
    public void submitUserInfoWithZoneIdOrName() {
        // Both complete synchronously: no looper idling happens before the check.
        DDSDKCore.submitUserInfo("ENTER_GAME", 3, null, () -> calls.add("complete id"));
        DDSDKCore.submitUserInfo("ENTER_GAME", 0, "zone-a", () -> calls.add("complete name"));
        assertEquals("[complete id, complete name]", calls.toString());
    }

    /** With neither a zone id nor a zone name the submit throws and never completes. */
    @Test(expected = RuntimeException.class)
    public void submitUserInfoWithNeitherThrows() {
        // Zone id 0 and an empty name. The throw comes before the completion runs, so calls stays
        // empty.
        DDSDKCore.submitUserInfo("ENTER_GAME", 0, "", () -> calls.add("complete"));
    }

    /** Logout, exit, the lifecycle pass-through and the channel's id, version and name. */
    @Test
    public void logoutExitLifecycleAndChannel() {
        DDSDKCore.logout(() -> calls.add("logout"));
        DDSDKCore.exit(() -> calls.add("exit"));
        DDSDKCore.onResume(activity, () -> calls.add("resume"));
        DDSDKCore.onPause(activity, () -> calls.add("pause"));
        DDSDKCore.onActivityResult(1, Activity.RESULT_OK, null, () -> calls.add("result"));
        DDSDKCore.onDestroy(activity, () -> calls.add("destroy"));
        DDSDKCore.onBackPressed(() -> calls.add("back"));
        // All seven complete synchronously and in call order.
        assertEquals("[logout, exit, resume, pause, result, destroy, back]", calls.toString());
        // getSdk returns the channel implementation, which for this module is a DDProxy.
        DDProxy proxy = (DDProxy) DDSDKCore.getInstance().getSdk();
        assertEquals(10000, DDSDKCore.getChannelId());
        assertEquals("1.0.0", proxy.getVersion());
        assertEquals("common", proxy.ddGetChannelName());
        assertFalse(proxy.channelHasExistView());
    }

    /**
     * Idles first so the init success lands at index 0, then waits for two entries: init plus this
     * pay's one result.
     */
    private void pay(String orderId) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        startPay(orderId, "");
        awaitCalls(2);
    }

    /**
     * caller prefixes every entry so that two concurrent pays can be told apart. A single pay
     * passes an empty prefix.
     */
    private void startPay(String orderId, String caller) {
        DDSDKCore.pay(orderId, "account-1", new SDKInterface.PayCallBack() {
            @Override
            public void succeed(String id, String msg) {
                calls.add(caller + "succeed " + id + " " + msg);
            }

            @Override
            public void failed(String msg) {
                calls.add(caller + "failed " + msg);
            }
        });
    }

    /**
     * Called by reflection with a null receiver, which works only because markPaid is static.
     * setAccessible lets the call through whatever its access.
     */
    private static void markPaid(String orderId) throws Exception {
        java.lang.reflect.Method markPaid = ChannelPayServer.class.getDeclaredMethod("markPaid", String.class);
        markPaid.setAccessible(true);
        markPaid.invoke(null, orderId);
    }

    /** Runs the main looper, where Volley delivers, until n calls came (or 10 s passed). */
    void awaitCalls(int n) throws InterruptedException {
        // Bounded at 500 rounds of 20 ms. On timeout it returns quietly, and the assertions that
        // follow fail instead.
        for (int i = 0; i < 500 && calls.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
