/*
 * Drives the Play Store's bound in-app billing service for one app context. startSetup must
 * succeed before any other call, since each operation checks mSetupDone, and dispose ends the
 * helper for good. Only one asynchronous operation may run at a time: flagStartAsync and
 * flagEndAsync guard a shared flag, and a purchase leaves it set until handleActivityResult clears
 * it. Inventory queries and consumption run on new threads and post their results to the main
 * thread.
 */
package com.dravorio.sdk.payment.google.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play billing service (in-app billing, version 3): setup, product details,
 * owned purchases, the purchase flow (answered through handleActivityResult) and consumption.
 * Every purchase is checked against the app's public key before it is reported.
 */
public class IabHelper {

    /**
     * These codes come from the billing service itself, and getResponseDesc turns each into a
     * short label.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper-defined codes, all negative and so apart from the service codes 0 to 8 above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Keys of the bundles and intent extras exchanged with the billing service.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Purchases are launched and consumed only as inapp, while subs is used just for the support
     * check and inventory.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every service call asks for version 3, and setup fails if the service does not support it
     * for inapp items.
     */
    private static final int API_VERSION = 3;

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    /**
     * Set true only in onServiceConnected after the inapp support check passes, and cleared by
     * dispose.
     */
    boolean mSetupDone = false;
    /**
     * Never reset once true, so every checked entry point throws and pending async results are
     * dropped.
     */
    boolean mDisposed = false;
    boolean mSubscriptionsSupported = false;

    /**
     * Both are read and written under mAsyncInProgressLock, and mAsyncOperation names the running
     * operation for error messages.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    private final Object mAsyncInProgressLock = new Object();

    /**
     * Holds the application context from the constructor, so no Activity is kept; dispose sets it
     * to null.
     */
    Context mContext;
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Request code of the last launched purchase, and handleActivityResult ignores results with
     * any other code.
     */
    int mRequestCode;
    /**
     * Saved at launch so handleActivityResult builds the Purchase with the right type.
     */
    String mPurchasingItemType;
    String mSignatureBase64;
    /**
     * Kept from launch until the activity result arrives, so only one purchase listener is active
     * at a time.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Bound to the main looper, so query and consume listeners run on the UI thread whichever
     * worker finished.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        // The key is stored as given and first used in Security.verifyPurchase.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Binds the billing service; the listener hears whether billing (in-app) is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs once per helper: a second call after success throws, and after dispose the
        // disposed check throws first.
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The service reference is dropped but mSetupDone stays true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener never hears
                // of it.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // Inapp support is required: any other code is passed on to the listener and
                    // leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (listener != null) listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional and only recorded, and queryInventoryAsync
                    // uses it to decide whether to query subs.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    // Set before the listener runs, so the listener can start operations straight
                    // away.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to the Play Store package instead of any app that answers the action.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing could be bound, so the listener hears BILLING_UNAVAILABLE
        // at once; on true the answer comes later through onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() throws IabAsyncInProgressException {
        // Refuses while an operation runs, so a pending purchase or query does not lose its
        // service and listener part way through.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation
                        + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        // Setup is cleared and the service unbound before the fields are nulled, and mDisposed
        // makes late callbacks drop their results.
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the billing service for a buy intent for an in-app product and starts it for a result;
     * the result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Checks run in order: not disposed, then set up, then no other async operation, and each
        // failure throws without changing state.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // From here every failure path calls flagEndAsync before telling the listener; on success
        // the flag stays set until handleActivityResult.
        flagStartAsync("launchPurchase");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            // extraData goes to the service with the buy request as the purchase's developer
            // payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // A non-OK code, for example 7 when the item is still owned, goes to the listener with
            // a null purchase and no intent is started.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                result = new IabResult(response, "Unable to buy item");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // These are saved before the intent starts, because handleActivityResult needs them to
            // route the result and build the Purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            // The result arrives in the Activity's onActivityResult, which must pass it to
            // handleActivityResult; the three zeros are the flag mask, flag values and extra
            // flags.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            flagEndAsync();
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            flagEndAsync();
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Handles the result of the purchase flow. Returns whether the result was for the purchase
     * flow (its request code); the purchase listener hears the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is checked first, so unrelated activity results return false without
        // touching state or throwing.
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The async flag is cleared here for every outcome below, including errors.
        flagEndAsync();
        IabResult result;
        if (data == null) {
            logError("Null data in IAB activity result.");
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK through responseCode.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Outcome order: RESULT_OK with code OK is verified and delivered; RESULT_OK with another
        // code passes that code on; RESULT_CANCELED always reports USER_CANCELLED; any other
        // result code reports UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
                return true;
            }
            Purchase purchase;
            try {
                // The item type comes from the saved mPurchasingItemType, because the result
                // intent does not carry it.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
                return true;
            }
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku());
                // On a failed check the parsed purchase still goes to the listener with
                // VERIFICATION_FAILED, so the caller can see which sku it was.
                if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            result = new IabResult(responseCode, "Problem purchasing item.");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        } else {
            logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        }
        // Returns true for any result with the purchase request code, whatever the outcome.
        return true;
    }

    /** Reads the owned purchases (in-app, then subscriptions) on a background thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is set on the caller's thread before the worker starts, so a second call throws
        // instead of running alongside.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Subscriptions are queried only if the inapp query returned OK and subs are
                    // supported, so an inapp error code is reported as it is.
                    int r = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        r = queryPurchases(inv, ITEM_TYPE_SUBS);
                    }
                    // The code is the last query's code, for example -1003 when a signature
                    // failed, even though the verified purchases are already in inv.
                    result = new IabResult(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful."
                            : "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is cleared on the worker before posting, so the listener may start
                // another operation.
                flagEndAsync();
                final IabResult finalResult = result;
                // If the helper was disposed meanwhile, the result is dropped and the listener
                // never runs.
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // inv is delivered even on error, and it may be partly filled.
                            listener.onQueryInventoryFinished(finalResult, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /** Consumes an owned in-app purchase on a background thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        // The flag follows the same rule as queryInventoryAsync: set before the thread starts,
        // cleared on the worker before posting.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // consume catches RemoteException itself, so every outcome reaches the listener as
                // a result code.
                IabResult result = consume(purchase);
                flagEndAsync();
                final IabResult finalResult = result;
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    IabResult consume(Purchase itemInfo) {
        // Only inapp items are consumed; other types fail at once without a service call.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.mItemType)) {
            return new IabResult(IABHELPER_UNKNOWN_ERROR, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        String sku = itemInfo.getSku();
        // A null or empty token returns MISSING_TOKEN before the service is called.
        if (token == null || token.equals("")) {
            logError("Can't consume " + sku + ". No token.");
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            // OK frees the item to be bought again, and any other service code is returned
            // unchanged.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Successfully consumed sku: " + sku);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            logDebug("Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
        }
    }

    /** Owned purchases of one type whose signature checks out go into the inventory. */
    int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + itemType);
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through results: the first call sends a null token, each later call sends the
        // token from the previous page, and the loop stops when the token is null or empty.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // An error on any page returns at once, and purchases from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            // All three lists must be present, or the whole query reports BAD_RESPONSE.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are parallel, so entry i of the data list pairs with entry i of the
            // signatures.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Unverified entries are skipped but the loop goes on, so the other purchases are
                // still added.
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    logError("Purchase signature verification FAILED. Not adding item: " + purchaseData);
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        // Returns VERIFICATION_FAILED if any entry was skipped, even when others were added to
        // inv.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the given products (and of the owned ones) of one type to the
     * inventory; returns the billing service's response code.
     */
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        logDebug("Querying SKU details.");
        // Starts from the owned skus of this type in inv and appends moreSkus without duplicates,
        // keeping order: owned [a] and moreSkus [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // An empty list returns OK without calling the service.
        if (skuList.isEmpty()) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Queries in batches of 20: 45 skus become requests for 0–19, 20–39 and 40–44.
        for (int from = 0; from < skuList.size(); from += 20) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skuList.subList(from, Math.min(from + 20, skuList.size()))));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
            // If the detail list is missing, a non-OK response code is returned; if the code is OK
            // anyway, BAD_RESPONSE is returned. Details from earlier batches stay in inv.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                    return response;
                }
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                // A malformed entry throws JSONException out to the caller, and later entries and
                // batches are skipped.
                SkuDetails d = new SkuDetails(json);
                logDebug("Got sku details: " + d);
                inv.addSkuDetails(d);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Known codes give their number and label; any other gives the number plus Unknown, so 12
     * becomes 12:Unknown.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            default: return code + ":Unknown";
        }
    }

    int getResponseCodeFromBundle(Bundle b) {
        // A null bundle counts the same as a missing code, which is OK.
        return responseCode(b == null ? null : b.get(RESPONSE_CODE));
    }

    int getResponseCodeFromIntent(Intent i) {
        // Reads the code from the intent's extras, and no extras at all counts as OK.
        return responseCode(i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE));
    }

    /**
     * Null is taken as OK; any Number, such as Integer or Long, is cut to int; any other type
     * throws an unchecked RuntimeException out to the caller.
     */
    private int responseCode(Object o) {
        if (o == null) {
            logDebug("Response code is null, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for response code: " + o.getClass().getName());
    }

    void checkNotDisposed() {
        // Called first in every public operation so nothing reaches the service after dispose.
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        // Logs, then throws, so the caller gets an exception rather than a listener callback.
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the set happen together under the lock, so two threads cannot both start
        // an operation.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    void flagEndAsync() {
        // Clears the flag unconditionally, so a call when nothing is running does nothing beyond
        // logging.
        synchronized (mAsyncInProgressLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    void logDebug(String msg) {
        // Debug output appears only after enableDebugLogging(true).
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        // Errors are always logged, whatever the debug setting.
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
