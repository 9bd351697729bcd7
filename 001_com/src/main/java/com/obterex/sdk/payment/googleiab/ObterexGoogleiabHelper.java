package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.vending.billing.IInAppBillingService;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3) for the game: products from the payment module's config
 * with their store details, the purchase flow, and the purchase check on the game's payment
 * server before the purchase is consumed. Results go to the delegate and to BI (logPayment).
 */
public class ObterexGoogleiabHelper {

    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    private static final String PAYMENT_SERVER_URL = "https://payment.vendor.example/payment/callback";
    private static final int REQUEST_CODE = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();

    private ObterexPayment.Delegate delegate;
    private Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean helperReady = false;
    private final Map<String, JSONObject> skuDetails = new HashMap<>();

    private String purchasingProductId;
    private String purchasingServerId;
    private String purchasingCargo;

    private ObterexGoogleiabHelper() {
    }

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    public void setDelegate(ObterexPayment.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Binds the billing service; once billing is supported, reads the store details of the
     * configured products and hands them to onInitializeSuccess.
     */
    public void startHelper() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            initializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        if (connection != null) {
            context.unbindService(connection);
        }
        helperReady = false;
        context = activity.getApplicationContext();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                onBillingConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                helperReady = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            initializeError(ObterexError.InitGoogleIabFailed);
        }
    }

    private void onBillingConnected() {
        if (service == null) {
            initializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            if (response != 0) {
                // 3: billing unavailable, the device has no Google account that can pay.
                initializeError(response == 3 ? ObterexError.GoogleAccountNotConfigured : ObterexError.InitGoogleIabFailed);
                return;
            }
            ArrayList<String> productIds = new ArrayList<>();
            JSONObject config = ObterexPayment.getInstance().getModuleConfig();
            JSONArray configured = config == null || config.optJSONObject("googleiab") == null
                    ? null : config.optJSONObject("googleiab").optJSONArray("products");
            for (int i = 0; configured != null && i < configured.length(); i++) {
                productIds.add(configured.getString(i));
            }
            JSONArray productsInfo = new JSONArray();
            if (!productIds.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", productIds);
                Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
                if (details == null) {
                    initializeError(ObterexError.InitGoogleIabFailed);
                    return;
                }
                for (String detail : details) {
                    JSONObject product = new JSONObject(detail);
                    skuDetails.put(product.getString("productId"), product);
                    productsInfo.put(product);
                }
            }
            helperReady = true;
            if (delegate != null) {
                delegate.onInitializeSuccess(productsInfo);
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
            initializeError(ObterexError.InitGoogleIabFailed);
        }
    }

    public boolean canMakePurchases() {
        return helperReady;
    }

    public void buy(String productId, String throughCargo) {
        buy(productId, ContextUtils.getCurrentUser() == null ? null : ContextUtils.getCurrentUser().getGameServerId(),
                throughCargo);
    }

    /**
     * Starts the store's purchase flow for an in-app product; its result comes back through
     * handleActivityResult.
     */
    public void buy(String productId, String serverId, String throughCargo) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (!helperReady || activity == null) {
            purchaseError(productId, ObterexError.InitGoogleIabFailed, "helper not started");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("server_id", serverId);
            payload.put("through_cargo", throughCargo);
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, ITEM_TYPE_INAPP,
                    payload.toString());
            int response = responseCode(answer.get("RESPONSE_CODE"));
            if (response != 0) {
                purchaseError(productId, storeError(response), "getBuyIntent response " + response);
                return;
            }
            purchasingProductId = productId;
            purchasingServerId = serverId;
            purchasingCargo = throughCargo;
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            purchaseError(productId, ObterexError.GoogleIabFailedToBuy, e.toString());
        }
    }

    /**
     * The purchase flow's result: a paid purchase goes on to the payment server's check.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || purchasingProductId == null) {
            return false;
        }
        String productId = purchasingProductId;
        purchasingProductId = null;
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            purchaseError(productId, ObterexError.GoogleIabUserCanceled, "user canceled");
            return true;
        }
        int response = responseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK || response != 0 || purchaseData == null) {
            purchaseError(productId, response != 0 ? storeError(response) : ObterexError.GoogleIabFailedToBuy,
                    "purchase result " + resultCode + ", response " + response);
            return true;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            JSONObject request = new JSONObject();
            request.put("type", 1);
            request.put("game_id", ContextUtils.getGameId());
            request.put("fpid", ContextUtils.getCurrentUser() == null ? "" : ContextUtils.getCurrentUser().getUid());
            request.put("server_id", purchasingServerId);
            request.put("product_id", productId);
            request.put("through_cargo", purchasingCargo);
            request.put("transaction_id", purchase.optString("orderId"));
            request.put("purchase_data", purchaseData);
            request.put("data_signature", signature);
            checkOnServer(request, purchase);
        } catch (JSONException e) {
            purchaseError(productId, ObterexError.GoogleIabFailedToBuy, e.toString());
        }
        return true;
    }

    /**
     * Sends purchase data (a JSON object with its "type") to the game's payment server and
     * reports the server's answer.
     */
    public void paymentServerApi(int type, String purchaseDataJson) {
        try {
            JSONObject request = new JSONObject(purchaseDataJson);
            request.put("type", type);
            checkOnServer(request, null);
        } catch (JSONException e) {
            purchaseError(null, ObterexError.InvalidPaymentRequestData, e.toString());
        }
    }

    /** The server's check; a purchase it accepts is consumed and reported paid. */
    private void checkOnServer(final JSONObject request, final JSONObject purchase) {
        final String productId = request.optString("product_id");
        final String cargo = request.optString("through_cargo");
        NetworkUtils.add(new ObterexStringRequest(PAYMENT_SERVER_URL, request.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String text) {
                JSONObject answer;
                try {
                    answer = new JSONObject(text);
                } catch (JSONException e) {
                    purchaseError(productId, ObterexError.FailedToParsePaymentResponse, text);
                    return;
                }
                if (answer.optInt("code", -1) != 0) {
                    purchaseError(productId, ObterexError.UnsuccessfulPaymentResponsedata, answer.toString());
                    return;
                }
                if (purchase != null && !consume(purchase)) {
                    purchaseError(productId, ObterexError.GoogleIabFailedToConsume, answer.toString());
                    return;
                }
                logPayment(productId, request);
                if (delegate != null) {
                    delegate.onPurchaseSuccess(productId, cargo);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                purchaseError(productId, ObterexError.FailedToConnectPaymentServer, String.valueOf(error.getMessage()));
            }
        }));
    }

    private boolean consume(JSONObject purchase) {
        try {
            String token = purchase.optString("purchaseToken", purchase.optString("token"));
            return service.consumePurchase(API_VERSION, context.getPackageName(), token) == 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void logPayment(String productId, JSONObject request) {
        try {
            JSONObject details = skuDetails.get(productId);
            JSONObject purchaseData = new JSONObject();
            purchaseData.put("real_amount", details == null ? "" : String.valueOf(details.optLong("price_amount_micros") / 1000000d));
            purchaseData.put("real_currency", details == null ? "" : details.optString("price_currency_code"));
            purchaseData.put("virtual_currency", "");
            purchaseData.put("payment_type", "googleplay");
            purchaseData.put("orderId", request.optString("transaction_id"));
            purchaseData.put("type", String.valueOf(request.opt("type")));
            ObterexSdk.logPayment(productId, request.optString("transaction_id"), request.optString("through_cargo"),
                    purchaseData, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initializeError(ObterexError error) {
        Log.e(LOG_TAG, "Google IAB initialization failed: " + error.getErrorMsg());
        if (delegate != null) {
            delegate.onInitializeError(error);
        }
    }

    private void purchaseError(String productId, ObterexError error, String original) {
        Log.e(LOG_TAG, "Google IAB purchase failed: " + error.getErrorMsg() + " " + original);
        try {
            JSONObject extra = new JSONObject();
            extra.put("type", ITEM_TYPE_INAPP);
            extra.put("error_original", original);
            ObterexSdk.logPayment(productId, "", purchasingCargo, null, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        error.setExtra(original);
        if (delegate != null) {
            delegate.onPurchaseError(error);
        }
    }

    private static ObterexError storeError(int response) {
        switch (response) {
            case 1:
                return ObterexError.GoogleIabUserCanceled;
            case 3:
                return ObterexError.GoogleAccountNotConfigured;
            case 4:
                return ObterexError.GoogleIabItemUnavailable;
            case 7:
                return ObterexError.GoogleIabAlreadyOwned;
            default:
                return ObterexError.GoogleIabFailedToBuy;
        }
    }

    private static int responseCode(Object code) {
        return code == null ? 0 : code instanceof Number ? ((Number) code).intValue() : -1;
    }
}
