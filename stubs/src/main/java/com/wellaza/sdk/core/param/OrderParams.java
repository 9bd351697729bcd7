/*
 * Stand-in for the channel SDK core's order (com.wellaza.sdk.core.param.OrderParams).
 */
package com.wellaza.sdk.core.param;

public class OrderParams {

    private final String orderId;

    public OrderParams(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
