/*
 * Fills a payment event's properties from eleven strings under fixed snake_case keys. The public
 * constructor fixes the name to payment on the Core stream. The package-private one lets a
 * subclass reuse the same fields under another name and tag.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

/**
 * KPI event: a purchase went through.
 */
public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String amount, String currency, String productId, String paymentProcessor,
                             String iapProductType, String transactionId, String productType,
                             String virtualCurrency, String productName, String itemsReceived,
                             String orderId) {
        this("payment", EventTag.Core, amount, currency, productId, paymentProcessor, iapProductType,
                transactionId, productType, virtualCurrency, productName, itemsReceived, orderId);
    }

    /**
     * This constructor is package-private, so only event classes in this package can choose the
     * name and tag.
     */
    BiKpiPaymentEvent(String eventName, EventTag eventTag, String amount, String currency, String productId,
                      String paymentProcessor, String iapProductType, String transactionId, String productType,
                      String virtualCurrency, String productName, String itemsReceived, String orderId) {
        super(eventName, eventTag);
        try {
            // JSONObject.put with a null value removes the key. Any null argument therefore leaves
            // that property out instead of sending null, and the failure event relies on this for
            // order_id.
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("product_id", productId);
            properties.put("payment_processor", paymentProcessor);
            properties.put("iap_product_type", iapProductType);
            properties.put("transaction_id", transactionId);
            properties.put("product_type", productType);
            properties.put("virtual_currency", virtualCurrency);
            properties.put("product_name", productName);
            properties.put("items_received", itemsReceived);
            properties.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
