/*
 * Carries one purchase from order creation to receipt. It holds the product, the account and
 * character ids, pricing, channel tags, the store transaction id and the receipt as a JSON object.
 * All fields are plain get/set pairs, and the class is Serializable so a pending order can be
 * stored and read back.
 */
package com.dravorio.sdk.payment;

import com.dravorio.sdk.utils.PZJSONObject;

import java.io.Serializable;

/**
 * An order made on the payment server for a product, with the store's receipt once paid.
 */
public class PZOrder implements Serializable {

    /**
     * Fixed at 1 so stored orders stay readable after compatible edits.
     */
    private static final long serialVersionUID = 1L;

    private String productId;
    private String productName;
    private String orderId;
    private String payload;
    private String userId;
    private String playerId;
    private String serverId;
    private String currency;
    private String gameId;
    private String channel;
    /**
     * Kept with its underscore name, and its getter and setter follow the same spelling.
     */
    private String package_channel;
    /**
     * Stays null until the store reports a transaction.
     */
    private String transactionId;
    /**
     * Held as a float, so amounts such as 0.1 are not exact; format or round before comparing or
     * showing them.
     */
    private float amount;
    /**
     * Serializing an order with a receipt set works only if PZJSONObject is Serializable;
     * otherwise writeObject throws NotSerializableException.
     */
    private PZJSONObject receipt;

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public String getOrderId() { return orderId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getPayload() { return payload; }

    public void setPayload(String payload) { this.payload = payload; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getPlayerId() { return playerId; }

    public void setPlayerId(String playerId) { this.playerId = playerId; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getCurrency() { return currency; }

    public void setCurrency(String currency) { this.currency = currency; }

    public String getGameId() { return gameId; }

    public void setGameId(String gameId) { this.gameId = gameId; }

    public String getChannel() { return channel; }

    public void setChannel(String channel) { this.channel = channel; }

    public String getPackage_channel() { return package_channel; }

    public void setPackage_channel(String package_channel) { this.package_channel = package_channel; }

    public String getTransactionId() { return transactionId; }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public PZJSONObject getReceipt() { return receipt; }

    public void setReceipt(PZJSONObject receipt) { this.receipt = receipt; }

    @Override
    public String toString() {
        // Leaves out productName, payload, gameId, channel, package_channel and receipt, so the
        // log text stays short.
        return "PZOrder{" +
                "productId='" + productId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", userId='" + userId + '\'' +
                ", playerId='" + playerId + '\'' +
                ", serverId='" + serverId + '\'' +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }
}
