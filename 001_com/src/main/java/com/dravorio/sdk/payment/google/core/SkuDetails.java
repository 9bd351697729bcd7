/*
 * Parses a product's details JSON once in the constructor into immutable fields, and keeps the raw
 * string for toString.
 */
package com.dravorio.sdk.payment.google.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them (JSON).
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException; a missing string field becomes an empty string, not
        // null.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Kept as the raw long from the JSON with no conversion to a decimal amount; a missing or
        // non-numeric field yields 0, while price holds the formatted text exactly as given.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }

    public String getPrice() { return mPrice; }

    public long getPriceAmountMicros() { return mPriceAmountMicros; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
