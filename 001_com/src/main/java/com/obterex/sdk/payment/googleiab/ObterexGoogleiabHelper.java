/*
 * Runs in-app purchases through IabHelper in three stages: startHelper sets billing up and queries
 * store details for the configured products, and buy launches the store purchase flow. Each
 * purchase is then posted to the payment server, consumed only once the server accepts it, and
 * then logged and reported. The shared state is the singleton's IabHelper, the helperReady flag
 * that gates buying and activity results, the inventory from the last query used to price paid
 * purchases, and the latest buy's cargo. startHelper must succeed before buy, and failures reach
 * the delegate through initializeError or purchaseError.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravorio.sdk.payment.google.core.IabHelper;
import com.dravorio.sdk.payment.google.core.IabResult;
import com.dravorio.sdk.payment.google.core.Inventory;
import com.dravorio.sdk.payment.google.core.Purchase;
import com.dravorio.sdk.payment.google.core.SkuDetails;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing for the game, through the billing client IabHelper: products from the
 * payment module's config with their store details, the purchase flow, and the purchase check on
 * the game's payment server before the purchase is consumed. Results go to the delegate and to BI
 * (logPayment).
 */
public class ObterexGoogleiabHelper {

    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    private static final String PAYMENT_SERVER_URL = "https://payment.vendor.example/payment/callback";
    /**
     * The request code for the purchase flow, which IabHelper matches against the returned
     * activity result.
     */
    private static final int REQUEST_CODE = 10001;

    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();

    private ObterexPayment.Delegate delegate;
    private IabHelper iabHelper;
    /**
     * False until the product query succeeds, and false again while a restart is in progress. buy
     * and handleActivityResult refuse to act while it is false.
     */
    private boolean helperReady = false;
    /**
     * Replaced on every product query. paid reads prices from it, so a purchase of a product
     * missing from it is logged with an empty amount and currency.
     */
    private Inventory inventory = new Inventory();

    /**
     * Set by each buy call and read by purchaseError when it logs a failure.
     */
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
     * Sets up billing (with the public key the config gives, if any); once billing is supported,
     * reads the store details of the configured products and hands them to onInitializeSuccess.
     */
    public void startHelper() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            initializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        try {
            // Buying is blocked and the old helper disposed before a new helper replaces it. A
            // dispose refused because an async operation is running is only printed.
            helperReady = false;
            if (iabHelper != null) iabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        JSONObject config = ObterexPayment.getInstance().getModuleConfig();
        // The config or its googleiab object may be absent, in which case a null key is passed and
        // the product list is empty.
        final JSONObject googleiab = config == null ? null : config.optJSONObject("googleiab");
        iabHelper = new IabHelper(activity, googleiab == null ? null : googleiab.optString("public_key", null));
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    // Billing unavailable: the device has no Google account that can pay.
                    initializeError(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ? ObterexError.GoogleAccountNotConfigured
                            : ObterexError.InitGoogleIabFailed);
                    return;
                }
                queryProducts(googleiab == null ? null : googleiab.optJSONArray("products"));
            }
        });
    }

    private void queryProducts(JSONArray configured) {
        try {
            List<String> productIds = new ArrayList<>();
            // A null or missing products array yields an empty id list, which is still queried.
            for (int i = 0; configured != null && i < configured.length(); i++) {
                productIds.add(configured.getString(i));
            }
            inventory = new Inventory();
            // querySkuDetails fills the fresh inventory and returns a billing response code, and
            // any code other than OK fails initialization.
            if (iabHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inventory, productIds) != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                initializeError(ObterexError.InitGoogleIabFailed);
                return;
            }
            JSONArray productsInfo = new JSONArray();
            for (String productId : productIds) {
                SkuDetails details = inventory.getSkuDetails(productId);
                // Ids the store does not know are skipped, so productsInfo can be shorter than the
                // config list; three configured ids with one unknown give two entries.
                if (details != null) {
                    productsInfo.put(new JSONObject().put("productId", details.getSku()).put("title", details.getTitle())
                            .put("price", details.getPrice()).put("price_amount_micros", details.getPriceAmountMicros())
                            .put("price_currency_code", details.getPriceCurrencyCode()).put("description", details.getDescription()));
                }
            }
            // The ready flag is set before the delegate is told, so the delegate may call buy from
            // onInitializeSuccess.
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
        // Without a current user the server id is null, which JSONObject.put leaves out of both
        // the payload and the server request.
        buy(productId, ContextUtils.getCurrentUser() == null ? null : ContextUtils.getCurrentUser().getGameServerId(),
                throughCargo);
    }

    /**
     * Starts the store's purchase flow for an in-app product; its result comes back through
     * handleActivityResult, and a purchase goes on to the payment server's check.
     */
    public void buy(final String productId, final String serverId, final String throughCargo) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (!helperReady || activity == null) {
            // Reported through purchaseError, so the delegate hears about it through
            // onPurchaseError rather than onInitializeError.
            purchaseError(productId, ObterexError.InitGoogleIabFailed, "helper not started");
            return;
        }
        // Stored before the flow starts so that failures reported later are logged with this
        // cargo.
        purchasingCargo = throughCargo;
        try {
            // The developer payload carries the server id and cargo as JSON, for example
            // {"server_id":"s1","through_cargo":"c"}, and a null value leaves its key out.
            String payload = new JSONObject().put("server_id", serverId).put("through_cargo", throughCargo).toString();
            iabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // No purchase object means the flow failed or was canceled, and storeError
                    // maps the store's response code to an error.
                    if (purchase == null) {
                        purchaseError(productId, storeError(result.getResponse()), result.getMessage());
                        return;
                    }
                    try {
                        // This flow always sends type 1, while paymentServerApi lets the caller
                        // choose the type. Without a current user the fpid is an empty string. The
                        // purchase and its IabResult are passed along so that the server's answer
                        // can lead to consuming it.
                        checkOnServer(new JSONObject().put("type", 1).put("game_id", ContextUtils.getGameId())
                                .put("fpid", ContextUtils.getCurrentUser() == null ? "" : ContextUtils.getCurrentUser().getUid())
                                .put("server_id", serverId).put("product_id", productId).put("through_cargo", throughCargo)
                                .put("transaction_id", purchase.getOrderId()).put("purchase_data", purchase.getOriginalJson())
                                .put("data_signature", purchase.getSignature()), purchase, result);
                    } catch (JSONException e) {
                        purchaseError(productId, ObterexError.GoogleIabFailedToBuy, e.toString());
                    }
                }
            }, payload);
        } catch (Exception e) {
            e.printStackTrace();
            purchaseError(productId, ObterexError.GoogleIabFailedToBuy, e.toString());
        }
    }

    /** The purchase flow's result, handed to IabHelper (which checks the purchase's signature). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Short-circuits to false before setup finishes, so it never calls into a null iabHelper.
        return helperReady && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends purchase data (a JSON object with its "type") to the game's payment server and
     * reports the server's answer.
     */
    public void paymentServerApi(int type, String purchaseDataJson) {
        try {
            // The caller's JSON must be an object, and any type key it already has is overwritten.
            // No purchase is passed, so an accepted answer goes straight to paid without consuming
            // anything.
            JSONObject request = new JSONObject(purchaseDataJson);
            request.put("type", type);
            checkOnServer(request, null, null);
        } catch (JSONException e) {
            purchaseError(null, ObterexError.InvalidPaymentRequestData, e.toString());
        }
    }

    /**
     * The server's check (also of a purchase IabHelper could not verify); a purchase it accepts is
     * reported paid once consumed, and only if IabHelper verified it.
     */
    private void checkOnServer(final JSONObject request, final Purchase purchase, final IabResult verified) {
        // An empty string when the request has no product_id, as can happen with paymentServerApi
        // data.
        final String productId = request.optString("product_id");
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
                // A missing code defaults to -1, so only an explicit code of 0 counts as accepted.
                if (answer.optInt("code", -1) != 0) {
                    purchaseError(productId, ObterexError.UnsuccessfulPaymentResponsedata, answer.toString());
                } else if (purchase == null) {
                    paid(productId, request);
                } else if (verified.isFailure()) {
                    purchaseError(productId, ObterexError.GoogleIabFailedToBuy, verified.getMessage());
                } else {
                    consume(productId, request, purchase);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null, and String.valueOf turns that into the text "null".
                purchaseError(productId, ObterexError.FailedToConnectPaymentServer, String.valueOf(error.getMessage()));
            }
        }));
    }

    private void consume(final String productId, final JSONObject request, Purchase purchase) {
        try {
            // Consuming tells the store the product has been used up so it can be bought again,
            // and the purchase counts as paid only after that succeeds.
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        paid(productId, request);
                    } else {
                        purchaseError(productId, ObterexError.GoogleIabFailedToConsume, result.getMessage());
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Another async billing call is in progress, so consumption is not attempted and the
            // purchase is reported as failed.
            purchaseError(productId, ObterexError.GoogleIabFailedToConsume, e.toString());
        }
    }

    /** A paid purchase: logged to BI and reported to the delegate. */
    private void paid(String productId, JSONObject request) {
        try {
            SkuDetails details = inventory.getSkuDetails(productId);
            // The price in micros divided by one million gives the amount, so 990000 micros is
            // logged as "0.99".
            JSONObject purchaseData = new JSONObject()
                    .put("real_amount", details == null ? "" : String.valueOf(details.getPriceAmountMicros() / 1000000d))
                    .put("real_currency", details == null ? "" : details.getPriceCurrencyCode())
                    .put("virtual_currency", "").put("payment_type", "googleplay")
                    .put("orderId", request.optString("transaction_id")).put("type", String.valueOf(request.opt("type")));
            ObterexSdk.logPayment(productId, request.optString("transaction_id"), request.optString("through_cargo"),
                    purchaseData, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delegate is told of the success even if building the log data threw.
        if (delegate != null) {
            delegate.onPurchaseSuccess(productId, request.optString("through_cargo"));
        }
    }

    private void initializeError(ObterexError error) {
        Log.e(LOG_TAG, "Google IAB initialization failed: " + error.getErrorMsg());
        if (delegate != null) {
            delegate.onInitializeError(error);
        }
    }

    private void purchaseError(String productId, ObterexError error, String original) {
        // Every purchase failure is logged to BI with an empty transaction id, the latest buy's
        // cargo and the original message.
        Log.e(LOG_TAG, "Google IAB purchase failed: " + error.getErrorMsg() + " " + original);
        try {
            ObterexSdk.logPayment(productId, "", purchasingCargo, null,
                    new JSONObject().put("type", IabHelper.ITEM_TYPE_INAPP).put("error_original", original));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The original message is attached to the error before the delegate receives it.
        error.setExtra(original);
        if (delegate != null) {
            delegate.onPurchaseError(error);
        }
    }

    /**
     * Both the store's cancel code and IabHelper's own cancel code mean the user canceled, and
     * unlisted codes fall back to a generic buy failure.
     */
    private static ObterexError storeError(int response) {
        switch (response) {
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            case IabHelper.IABHELPER_USER_CANCELLED:
                return ObterexError.GoogleIabUserCanceled;
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return ObterexError.GoogleAccountNotConfigured;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return ObterexError.GoogleIabItemUnavailable;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return ObterexError.GoogleIabAlreadyOwned;
            default:
                return ObterexError.GoogleIabFailedToBuy;
        }
    }
}
