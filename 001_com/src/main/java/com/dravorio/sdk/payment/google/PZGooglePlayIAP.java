/*
 * Runs Google Play in-app purchases as a lazily created singleton built on the shared billing
 * state in GooglePaySub. initGooglePlay must run first: it stores the activity and listener, binds
 * the billing service, starts IabHelper setup on a pool thread, reloads unverified purchases and
 * starts a retry timer. pay can fill in missing price data from the store, then asks PayHelper for
 * a server order, kept in mOrder, and launches the purchase flow. That flow's result comes back
 * through onActivityResult to mOnIabPurchaseFinishedListener. Each successful purchase is saved
 * locally before server verification and removed only once verification succeeds, while the timer
 * keeps resending whatever remains.
 */
package com.dravorio.sdk.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZPaymentListener;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.core.GooglePaySub;
import com.dravorio.sdk.payment.google.core.IabHelper;
import com.dravorio.sdk.payment.google.core.IabResult;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.core.Purchase;
import com.dravorio.sdk.payment.google.core.SkuDetails;
import com.dravorio.sdk.utils.PZJSONObject;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class PZGooglePlayIAP extends GooglePaySub {

    private boolean isSandbox = false;

    /**
     * Order from the latest successful createOrder. verifyPurchase writes the receipt and
     * transaction id into this same object, so a purchase result is expected only after
     * startPayment has set it.
     */
    private PZOrder mOrder;
    /**
     * Drives the periodic resend of pending verifications; dispose cancels it and sets it to null.
     */
    Timer mTimer;

    //记录本地未验证记录
    private ArrayList<HashMap<String, Object>> mPurchasedList;

    /**
     * Private, so the holder's single instance is the only one; no order exists until startPayment
     * succeeds.
     */
    private PZGooglePlayIAP() {
        mOrder = null;
    }

    /**
     * The holder idiom makes the JVM create INSTANCE once, on the first call, without explicit
     * locking.
     */
    public static PZGooglePlayIAP getInstance() {
        return GooglePayHolder.INSTANCE;
    }

    public void initGooglePlay(Activity activity, String publicKey, PZPaymentListener listener) {
        Log.d(TAG, "Execute initGooglePlay method.");

        // Stored first because getOrderList below and the progress dialogs both read mActivity.
        mActivity = activity;
        mPaymentListener = listener;

        // Binds the Play Store billing service by explicit package. mServiceConn records the
        // binder in mService, which dispose checks before unbinding.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Setup runs off the calling thread and ends in GooglePayListener.onIabSetupFinished,
        // which is what sets mInitialized.
        iabHelper = new IabHelper(mActivity, publicKey);
        iabHelper.enableDebugLogging(true);
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                iabHelper.startSetup(mGooglePayListener);
            }
        });

        //获取本地未验证数据
        mPurchasedList = getOrderList();
        //启动未处理订单验证定时器
        startTimer();
    }

    public void setEnvironment(boolean sandbox) {
        this.isSandbox = sandbox;
    }

    public boolean isSandbox() {
        return this.isSandbox;
    }

    /**
     * The lookup runs on a pool thread, and results arrive through onLocalizedProducts rather than
     * as a return value.
     */
    public void localizedProducts(List<String> productIds) {
        Log.d(TAG, "productIds=" + productIds);
        getSkuDetails(productIds);
    }

    public void pay(final PZProduct product) {
        Log.d(TAG, "Execute google pay method. product=" + product.toString());
        // mInitialized becomes true only after the asynchronous setup succeeds, so a pay call made
        // right after initGooglePlay can still fail with 52001.
        if (!mInitialized) {
            Log.d(TAG, "PZGooglePlayIAP is not initialize, Can't perform operation: pay");
            if (mPaymentListener != null)
                mPaymentListener.onPayFinish(52001, "Google play init failed !", null);
            return;
        }
        showProgress(mActivity);
        // A zero amount or an empty currency means the caller supplied no price, so the store's
        // SKU data supplies it; for example, 4990000 price micros become an amount of 4.99.
        if (product.getAmount() == 0 || TextUtils.isEmpty(product.getCurrency())) {
            getSkuDetail(product.getProductId(), new GetSkuDetailListener() {
                @Override
                public void onSkuDetail(SkuDetails skuDetails) {
                    // Only the id and payload come from the caller's product; every price and text
                    // field is taken from the store.
                    PZProduct filledProduct = new PZProduct();
                    filledProduct.setProductId(product.getProductId());
                    filledProduct.setPayload(product.getPayload());
                    filledProduct.setAmount(skuDetails.getPriceAmountMicros() / 1000000f);
                    filledProduct.setCurrency(skuDetails.getPriceCurrencyCode());
                    filledProduct.setPrice(skuDetails.getPrice());
                    filledProduct.setTitle(skuDetails.getTitle());
                    filledProduct.setDescription(skuDetails.getDescription());
                    startPayment(filledProduct);
                }
            });
        } else {
            startPayment(product);
        }
    }

    /**
     * The server order is created before the store flow starts, and the payload given to
     * launchPurchaseFlow is the one from the returned order, not from the product.
     */
    private void startPayment(PZProduct product) {
        PayHelper.createOrder(product, new PayHelper.CreateOrderListener() {
            @Override
            public void createOrder(int resultCode, String message, PZOrder order) {
                hideProgress();
                if (resultCode == 0 && order != null) {
                    // Saved for verifyPurchase, which attaches the store receipt to this same
                    // order.
                    mOrder = order;
                    // The dialog hidden above is shown again to cover the store purchase screen;
                    // mOnIabPurchaseFinishedListener hides it when the flow ends.
                    showProgress(mActivity);
                    try {
                        // REQUEST_CODE lets onActivityResult recognise the result and pass it to
                        // the helper.
                        iabHelper.launchPurchaseFlow(mActivity, order.getProductId(), REQUEST_CODE, mOnIabPurchaseFinishedListener, order.getPayload());
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "Create order failed. errorMessage=" + message);
                    if (mPaymentListener != null)
                        mPaymentListener.onPayFinish(resultCode, message, null);
                }
            }
        });
    }

    /**
     * On success, the purchase is recorded and sent for verification, then consumed, then reported
     * with code 0. Store failures are mapped to codes 52002 to 52005.
     */
    IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "onIabPurchaseFinished result=" + result + "purchase=" + purchase);
            hideProgress();
            if (result.isSuccess()) {
                // Runs before consumeAsync, so the receipt is persisted locally before the
                // purchase is consumed.
                PZOrder order = verifyPurchase(purchase);
                try {
                    iabHelper.consumeAsync(purchase, mGooglePayListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
                if (mPaymentListener != null) {
                    mPaymentListener.onPayFinish(
                            0,
                            "Purchase success !",
                            order);
                }
                // The order passed here now carries the receipt and transaction id added in
                // verifyPurchase.
                Analyze.tracePayment(order);
            } else {
                switch (result.getResponse()) {
                    // Both the store's cancel response and the helper's own cancel code count as
                    // user cancellation (52002).
                    case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                    case IabHelper.IABHELPER_USER_CANCELLED:
                        Log.i(TAG, "GooglePlay IAP Pay Error 1: BILLING_RESPONSE_RESULT_USER_CANCELED");
                        mPaymentListener.onPayFinish(
                                52002,
                                "user canceled !",
                                null);
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                        Log.i(TAG, "GooglePlay IAP Pay Error 2: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                        mPaymentListener.onPayFinish(
                                52003,
                                "item unavailable !",
                                null);
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        Log.i(TAG, "GooglePlay IAP Pay Error 3: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                        mPaymentListener.onPayFinish(
                                52004,
                                "already owned !",
                                null);
                        break;
                    default:
                        Log.i(TAG, "GooglePlay IAP Pay Error 4: Unknown");
                        mPaymentListener.onPayFinish(
                                52005,
                                "unknown !",
                                null);
                        break;
                }
            }
        }
    };

    /**
     * 校验订单，买方持有订单有效期内若未通过校验，
     * 本地会有一份备份，采用定时启动验证
     */
    protected PZOrder verifyPurchase(Purchase purchase) {

        // The receipt keeps the raw purchase JSON and its signature side by side under fixed keys.
        PZJSONObject json = new PZJSONObject();
        try {
            json.put("purchase_data", purchase.getOriginalJson());
            json.put("data_signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These setters change mOrder itself, which is also the object returned below.
        mOrder.setReceipt(json);
        mOrder.setTransactionId(purchase.getOrderId());

        //先向本地存储传入数据，通过服务器校验后再移除
        HashMap<String, Object> paramMap = new HashMap<>();
        // The map's keys are the field names handed to PayHelper.verifyOrder for each pending
        // entry.
        paramMap.put("fpid", mOrder.getUserId());
        paramMap.put("game_uid", mOrder.getPlayerId());
        paramMap.put("appid", mOrder.getGameId());
        paramMap.put("appservid", mOrder.getServerId());
        paramMap.put("package_channel", mOrder.getPackage_channel());
        paramMap.put("channel", mOrder.getChannel());
        paramMap.put("order_id", mOrder.getOrderId());
        paramMap.put("developer_payload", mOrder.getPayload());
        paramMap.put("amount", mOrder.getAmount());
        paramMap.put("currency", mOrder.getCurrency());
        paramMap.put("transaction_id", mOrder.getTransactionId());
        paramMap.put("receipt_data", mOrder.getReceipt());
        // The entry is added and persisted before any network call, so an interrupted or failed
        // verification is retried by the timer, including after a restart via getOrderList.
        mPurchasedList.add(paramMap);
        super.saveOrderList(mPurchasedList);

        // Resends every pending entry, not only the one just added.
        verifyOrder();

        return mOrder;
    }

    //校验本地存储的新交易数据
    private void verifyOrder(){
        // Each callback removes only its own entry and re-saves the whole list, and only when
        // resultCode is 0; failed entries stay for the next timer run.
        for (final HashMap<String,Object> data : mPurchasedList) {
            PayHelper.verifyOrder(data, new PayHelper.VerifyOrderListener() {
                @Override
                public void verifyOrder(int resultCode, String message) {
                    if (resultCode == 0) {
                        mPurchasedList.remove(data);
                        saveOrderList(mPurchasedList);
                    }
                }
            });
        }
    }

    public void dispose() {
        // mService is non-null only while the connection is up, so unbinding is skipped if it
        // never connected.
        if (mService != null)
            mActivity.unbindService(mServiceConn);
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            // Set to null so that onActivityResult ignores later results.
            iabHelper = null;
        }
        //定时器
        if (mTimer != null){
            // Stops the periodic resends; pending entries remain in SharedPreferences for the next
            // initGooglePlay.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host activity and are left untouched.
        if (iabHelper != null && requestCode == REQUEST_CODE) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    //启动定时器
    private void startTimer(){
        mTimer = new Timer();
        // The first check runs after 10 seconds and then every 60 seconds, on the Timer's own
        // background thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (hasOrderInfo()){
                    verifyOrder();
                }
            }
        },10000,60000);
    }

    /**
     * True when at least one purchase is still awaiting verification; a null list counts as empty.
     */
    private boolean hasOrderInfo(){
        if (mPurchasedList != null && mPurchasedList.size() > 0)return true;
        return false;
    }

    /**
     * Holds the singleton so that it is built only when getInstance first loads this class.
     */
    private final static class GooglePayHolder {
        private static final PZGooglePlayIAP INSTANCE = new PZGooglePlayIAP();
    }
}
