/*
 * Singleton payment module. initialize only stores the config and marks the module ready, and the
 * Google IAB helper reads that config when it starts billing. Activity results are passed
 * unchanged to that helper, which ignores them until billing is set up.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "payment" module: keeps its config (the "googleiab" object names the game's products) and
 * hands the purchase flow's activity result to the Google IAB helper.
 */
public class ObterexPayment extends BaseModule {

    private static final ObterexPayment instance = new ObterexPayment();

    private ObterexPayment() {
    }

    public static ObterexPayment getInstance() {
        return instance;
    }

    /**
     * Results of the payment helpers, on the main thread.
     */
    public interface Delegate {
        /**
         * productsInfo holds one object per configured product that the store knows, with its id,
         * title, price, micros amount, currency and description.
         */
        void onInitializeSuccess(JSONArray productsInfo);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productId, String throughCargo);

        void onPurchaseError(ObterexError error);
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        this.moduleConfig = config;
        this.moduleInitialized = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper's boolean answer is not passed on; it is false until billing is ready.
        ObterexGoogleiabHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
