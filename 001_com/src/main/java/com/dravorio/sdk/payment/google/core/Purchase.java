/*
 * Parses a purchase JSON string into order id, sku and token, and keeps the raw JSON and the
 * signature unchanged so they can be passed together to signature verification.
 */
package com.dravorio.sdk.payment.google.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the signature over that data.
 */
public class Purchase {

    String mItemType;
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException; a missing field becomes an empty string through
        // optString.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // "token" is preferred, with "purchaseToken" as the fallback, so {"purchaseToken":"abc"}
        // gives "abc"; with neither field the token is empty.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }

    public String getSku() { return mSku; }

    public String getToken() { return mToken; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
