/*
 * Holds the billing state shared by the Google Play payment code: listener, activity, billing
 * service binding, IabHelper and the initialized flag. Store product details are queried on a pool
 * thread and turned into PZProduct values, with prices converted from micros. The inner
 * GooglePayListener follows a successful IabHelper setup with an inventory query and consumes any
 * purchases still owned. Unverified purchases are kept as a list of maps serialized into one
 * SharedPreferences string. A progress dialog is shown and hidden on the main thread.
 */
package com.dravorio.sdk.payment.google.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravorio.sdk.payment.PZPaymentListener;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.ObjectSerializer;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GooglePaySub {

    public static final String TAG = "pz_google_iap";

    protected PZPaymentListener mPaymentListener;
    /**
     * Set only by onIabSetupFinished on success; subclasses check it before starting a payment.
     */
    protected boolean mInitialized = false;
    protected Activity mActivity;
    protected IInAppBillingService mService;

    protected IabHelper iabHelper;

    protected GooglePayListener mGooglePayListener = new GooglePayListener();

    /**
     * Item types passed to querySkuDetails; one-time products are queried before subscriptions.
     */
    private static final String PRODUCT_TYPE_INAPP = "inapp";
    private static final String PRODUCT_TYPE_SUBS = "subs";

    /**
     * Must match the request code that subclasses check in onActivityResult.
     */
    protected static final int REQUEST_CODE = 100088;

    /**
     * Preference file and key under which the pending list is stored as a single serialized
     * string.
     */
    private static final String PREF_NAME = "com.dravorio.sdk.google.iap";
    private static final String KEY_GOOGLE_DATA_LIST = "com.dravorio.google.iap.data.list";

    /**
     * Keeps mService in step with the binding: set on connect, set to null on disconnect.
     */
    protected ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Results go to onLocalizedProducts on the pool thread, not the main thread, and there is no
     * return value.
     */
    protected void getSkuDetails(final List<String> productIds) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZProduct> products = new ArrayList<>();
                Inventory inv = new Inventory();
                try {
                    int code = iabHelper.querySkuDetails(PRODUCT_TYPE_INAPP, inv, productIds);
                    if (code == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        // The subscription query fills the same Inventory, so ids of both types
                        // end up in one map; the code reported to the caller stays the in-app one.
                        iabHelper.querySkuDetails(PRODUCT_TYPE_SUBS, inv, productIds);
                        Map<String, SkuDetails> skuMap = inv.mSkuMap;
                        for (String key : skuMap.keySet()) {
                            SkuDetails skuDetails = skuMap.get(key);
                            PZProduct product = new PZProduct();
                            product.setProductId(skuDetails.getSku());
                            product.setTitle(skuDetails.getTitle());
                            product.setDescription(skuDetails.getDescription());
                            product.setPrice(skuDetails.getPrice());
                            product.setCurrency(skuDetails.getPriceCurrencyCode());
                            // Micros are millionths of the currency unit; for example, 990000
                            // becomes 0.99f.
                            product.setAmount(skuDetails.getPriceAmountMicros() / 1000000f);
                            products.add(product);
                        }
                        if (mPaymentListener != null) {
                            mPaymentListener.onLocalizedProducts(code, "Acquire product list successful !", products);
                        }
                    } else {
                        if (mPaymentListener != null)
                            mPaymentListener.onLocalizedProducts(code, "Acquire product list failed !", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during the query is reported as 52001 with a null list.
                    if (mPaymentListener != null)
                        mPaymentListener.onLocalizedProducts(52001, "Acquire product list failed !", null);
                }
            }
        });
    }

    /**
     * Tries the id as an in-app product first and falls back to a subscription query only if that
     * fails. The listener is called on the pool thread.
     */
    protected void getSkuDetail(final String productId, final GetSkuDetailListener skuDetailListener) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                List<String> list = new ArrayList<>();
                list.add(productId);
                try {
                    int code = iabHelper.querySkuDetails(PRODUCT_TYPE_INAPP, inv, list);
                    if (code == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        if (skuDetailListener != null)
                            skuDetailListener.onSkuDetail(inv.getSkuDetails(productId));
                    } else if (iabHelper.querySkuDetails(PRODUCT_TYPE_SUBS, inv, list) == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        if (skuDetailListener != null)
                            skuDetailListener.onSkuDetail(inv.getSkuDetails(productId));
                    } else {
                        // Failure is reported through onPayFinish because pay is this lookup's
                        // only caller.
                        if (mPaymentListener != null)
                            mPaymentListener.onPayFinish(52001, "Acquire product detail failed !", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mPaymentListener != null)
                        mPaymentListener.onPayFinish(52001, "Acquire product detail failed !", null);
                }
            }
        });
    }

    /**
     * Only touched inside runnables posted to the main looper, so showing and hiding never run
     * concurrently.
     */
    private ProgressDialog progressDialog;

    protected void showProgress(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new dialog is made only when none is showing, so repeated calls don't stack
                // dialogs.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Server connection...");
                    progressDialog.show();
                }
            }
        });
    }

    protected void hideProgress() {
        // Posted like showProgress (callers run on pool threads), so the dialog it shows is made first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    public interface GetSkuDetailListener {
        void onSkuDetail(SkuDetails skuDetails);
    }

    /**
     * One object serves as the setup, inventory and consume listener, chaining setup into an
     * inventory query and each owned purchase into consumption.
     */
    private class GooglePayListener implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
            IabHelper.OnConsumeFinishedListener {

        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.i(TAG, "onIabSetupFinished result=" + result);
            if (result.isSuccess()) {
                // Set before the inventory query, so payments may start while old purchases are
                // still being consumed.
                mInitialized = true;
                try {
                    iabHelper.queryInventoryAsync(mGooglePayListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                mPaymentListener.onPayFinish(52001, "GooglePlay IAP Connect Error 1", null);
            }
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "onQueryInventoryFinished result=" + result + ", inv=" + inv.getAllPurchases());
            if (result.isFailure()) {
                Log.w(TAG, result.getMessage());
            } else {
                List<Purchase> purList = inv.getAllPurchases();
                Log.i(TAG, "product size:" + purList.size());
                // Every purchase still owned at setup is consumed so it can be bought again; these
                // are not added to the pending verification list.
                if (purList != null && purList.size() > 0) {
                    for (Purchase purchase : purList) {
                        try {
                            iabHelper.consumeAsync(purchase, mGooglePayListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "onConsumeFinished purchase=" + purchase + ", result=" + result);
            // Consumption only logs its outcome; failures are not reported to mPaymentListener.
            if (result.isSuccess()) {
                Log.i(TAG, "onConsumeFinished success");
            }
        }
    }

    /**
     * The whole list is written each time, replacing the stored value. apply() writes
     * asynchronously, and serialization errors are only printed.
     */
    protected void saveOrderList(ArrayList<HashMap<String, Object>> purchasedList){
        try{
            mActivity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)
                    .edit().putString(KEY_GOOGLE_DATA_LIST,
                    ObjectSerializer.serialize(purchasedList)).apply();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A missing key and a failed deserialization both yield an empty list, never null.
     */
    protected ArrayList<HashMap<String, Object>> getOrderList(){
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
        String data = mActivity.getSharedPreferences(PREF_NAME,Activity.MODE_PRIVATE)
                .getString(KEY_GOOGLE_DATA_LIST,"");
        if (!TextUtils.isEmpty(data)){
            try{
                dataList = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(data);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return dataList;
    }
}
