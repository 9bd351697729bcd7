/*
 * Tests ObterexGoogleiabWrapper's purchase flow, with BillingService supplying store products and
 * PaymentServer checking purchases. setUp loads two products, installs the SDK and starts the
 * helper, waiting for an initialize message. A purchase starts an activity for result. The tests
 * catch that intent through Robolectric's activity shadow and feed back either a cancel or
 * BillingService's paid answer, then wait for the error sent to Unity. The second test also reads
 * what the payment server was asked to verify and checks that nothing was consumed.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.ObterexTestState;
import com.zalnerix.matchville.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import standin.billing.BillingService;
import standin.server.PaymentServer;

/** The payment helper over the billing stand-in and the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabWrapperTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        // Products are set before the helper starts; the initialize message must list gem_1 with
        // its title and price, while other carries only an id.
        BillingService.setProducts("[{\"productId\":\"gem_1\",\"title\":\"100 Gems\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"},{\"productId\":\"other\"}]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        ObterexGoogleiabWrapper.setGameObject("Pay");
        ObterexGoogleiabWrapper.startHelper();
        // The prefix matches both the success and error messages; the first test then checks that
        // it was success.
        assertTrue(waitFor(() -> sent("Pay.OnPaymentInitialize")));
    }

    @Test
    public void startsWithTheStoreDetailsAndACancelledPurchaseIsAnError() throws Exception {
        assertTrue(sent("Pay.OnPaymentInitializeSuccess([{\"productId\":\"gem_1\",\"title\":\"100 Gems\",\"price\":\"$0.99\""));
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());
        // This is the two-argument buy; the second test uses the three-argument form that also
        // passes a server id.
        ObterexGoogleiabWrapper.buy("gem_1", "cargo-1");
        // Cancelling the started purchase must end in errorCode 3104.
        shadowOf(activity).receiveResult(startedPurchase(), Activity.RESULT_CANCELED, new Intent());
        assertTrue(waitFor(() -> sent("Pay.OnPaymentPurchaseError({\"errorCode\":3104")));
    }

    @Test
    public void aPaidPurchaseIsRefusedByThePaymentServerAndNotConsumed() throws Exception {
        ObterexGoogleiabWrapper.buy("gem_1", "s1", "cargo-1");
        // The billing result is RESULT_OK with a paid intent, yet the payment server refuses it,
        // so the wrapper must report errorCode 3003.
        shadowOf(activity).receiveResult(startedPurchase(), Activity.RESULT_OK, markPaid("gem_1"));
        assertTrue(waitFor(() -> sent("Pay.OnPaymentPurchaseError({\"errorCode\":3003")));
        // The newest callback the payment server received carries the product, cargo, server id
        // and the raw purchase data.
        List<Map<String, String>> callbacks = PaymentServer.callbacks();
        Map<String, String> check = callbacks.get(callbacks.size() - 1);
        assertEquals("gem_1", check.get("product_id"));
        assertEquals("cargo-1", check.get("through_cargo"));
        assertEquals("s1", check.get("server_id"));
        assertTrue(check.get("purchase_data").contains("\"productId\":\"gem_1\""));
        // A purchase the server refused must stay unconsumed in BillingService.
        assertTrue(BillingService.consumed().isEmpty());
    }

    /**
     * buy may launch the purchase screen after it returns, so this polls for it; the one-element
     * array lets the lambda hand back what it found.
     */
    private Intent startedPurchase() throws Exception {
        ShadowActivity.IntentForResult[] started = {null};
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null));
        return started[0].intent;
    }

    /** The billing stand-in's paid answer, which only a test may give. */
    private static Intent markPaid(String productId) throws Exception {
        // markPaid is private in BillingService and static, so it is made accessible and invoked
        // with a null target.
        java.lang.reflect.Method markPaid = BillingService.class.getDeclaredMethod("markPaid", String.class);
        markPaid.setAccessible(true);
        return (Intent) markPaid.invoke(null, productId);
    }
}
