/*
 * Holds one product record used two ways: as a purchase request with id, payload and amount, or as
 * store details with title, description, currency and price. Fields not set for a given use stay
 * null, or 0 for amount.
 */
package com.dravorio.sdk.payment;

/**
 * A product as Unity names it for pay, or as the store describes it for localizedProducts.
 */
public class PZProduct {

    private String productId;
    private String title;
    private String description;
    private String currency;
    /**
     * A string kept apart from the numeric amount, so both can be set and neither is derived from
     * the other here.
     */
    private String price;
    private String payload;
    private float amount;

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getCurrency() { return currency; }

    public void setCurrency(String currency) { this.currency = currency; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public String getPayload() { return payload; }

    public void setPayload(String payload) { this.payload = payload; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    @Override
    public String toString() {
        // Lists every field, and unset strings appear as null while an unset amount appears as
        // 0.0.
        return "PZProduct{" +
                "productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", currency='" + currency + '\'' +
                ", price='" + price + '\'' +
                ", payload='" + payload + '\'' +
                ", amount=" + amount +
                '}';
    }
}
