/*
 * Reuses the payment event's fields under the name payment_fail on the Custom stream and adds
 * error_original.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

/**
 * Custom event: a purchase failed, with the original error.
 */
public class BiPaymentFailCustomEvent extends BiKpiPaymentEvent {

    public BiPaymentFailCustomEvent(String amount, String currency, String productId, String paymentProcessor,
                                    String iapProductType, String transactionId, String productType,
                                    String virtualCurrency, String productName, String itemsReceived,
                                    String errorOriginal) {
        // order_id is passed as null, which JSONObject.put turns into no order_id key at all.
        super("payment_fail", EventTag.Custom, amount, currency, productId, paymentProcessor, iapProductType,
                transactionId, productType, virtualCurrency, productName, itemsReceived, null);
        try {
            // A null errorOriginal likewise leaves its key out.
            properties.put("error_original", errorOriginal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
