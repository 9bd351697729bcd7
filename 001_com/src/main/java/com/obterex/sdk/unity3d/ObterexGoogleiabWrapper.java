/*
 * Purchase results reach Unity only after setGameObject has named the target and startHelper has
 * installed a fresh GoogleiabDelegate on the shared helper, because every callback reads
 * gameObject when it fires. Payloads are JSON text or an empty string. paymentServerApi is the one
 * forwarding method that inspects its input: it pulls an int status out of the JSON before passing
 * both on.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge called from Unity. It forwards purchase calls to ObterexGoogleiabHelper and
 * reports results back by UnitySendMessage to the object named in gameObject.
 */
public class ObterexGoogleiabWrapper {

    /**
     * Unity object name read by each callback at the moment it fires, so a later setGameObject
     * redirects messages from a delegate that already exists.
     */
    private static String gameObject;

    public static void setGameObject(String gameObjectName) {
        gameObject = gameObjectName;
    }

    public static void startHelper() {
        // The delegate is set before the helper starts so initialization results already have a
        // receiver.
        ObterexGoogleiabHelper.getInstance().setDelegate(new GoogleiabDelegate());
        ObterexGoogleiabHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        return ObterexGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId, String throughCargo) {
        ObterexGoogleiabHelper.getInstance().buy(productId, throughCargo);
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        ObterexGoogleiabHelper.getInstance().buy(productId, serverId, throughCargo);
    }

    public static void paymentServerApi(String purchaseDataJson) {
        try {
            JSONObject transactionJsonObj = new JSONObject(purchaseDataJson);
            // For {"type":1,...} the status is 1 and the original string is forwarded unchanged; a
            // missing or non-numeric type throws JSONException, and the catch then prints the
            // trace and forwards nothing.
            int transactionStatus = transactionJsonObj.getInt("type");
            ObterexGoogleiabHelper.getInstance().paymentServerApi(transactionStatus, purchaseDataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delegate to handle unity methods
     */
    private static class GoogleiabDelegate implements ObterexPayment.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray productsInfo) {
            // A null product list becomes an empty message instead of the text null.
            String productString = (productsInfo == null ? "" : productsInfo.toString());
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnPaymentInitializeSuccess", productString);
        }

        @Override
        public void onInitializeError(ObterexError error) {
            // error is dereferenced for its JSON text, so this callback needs a non-null error.
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // The JSON is assembled by hand: productId p1 and cargo c give {"product_id": "p1",
            // "through_cargo": "c"}.
            String message = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}",
                    productId, throughCargo);
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnPaymentPurchaseSuccess", message);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnPaymentPurchaseError", error.toJsonString());
        }
    }
}
