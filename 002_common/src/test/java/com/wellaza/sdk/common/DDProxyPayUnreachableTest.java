/*
 * Checks that DDSDKCore.pay reports failure through its callback when the pay server cannot be
 * reached. After init with an app key, the test polls the main looper until failed is called.
 */
package com.wellaza.sdk.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.wellaza.sdk.core.DDSDKCore;
import com.wellaza.sdk.core.openApi.SDKInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own JVM (see pom.xml) where the stand-in servers are never started. */
@RunWith(RobolectricTestRunner.class)
public class DDProxyPayUnreachableTest {

    /** With the pay server unreachable, pay fails with the network error's message. */
    @Test
    public void payWithPayServerUnreachableFails() throws Exception {
        DDSDKCore.init(Robolectric.buildActivity(Activity.class).setup().get(), "app-key-1", msg -> { });
        // A one-element array lets the anonymous callback hand its message back to the test.
        String[] failed = new String[1];
        DDSDKCore.pay("order-1", "account-1", new SDKInterface.PayCallBack() {
            @Override
            public void succeed(String orderId, String msg) {
            }

            @Override
            public void failed(String msg) {
                failed[0] = msg;
            }
        });
        // Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds: idle runs callbacks
        // posted to the main looper, and the sleep gives other threads time to post them.
        for (int i = 0; i < 500 && failed[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The message must start with the SDK's failure prefix and contain "Connect" from the
        // connection error, and it is shown if the assertion fails.
        assertTrue(failed[0], failed[0].startsWith("回调失败：") && failed[0].contains("Connect"));
    }
}
