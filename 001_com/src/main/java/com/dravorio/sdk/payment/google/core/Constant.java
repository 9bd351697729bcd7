/*
 * Fixed server endpoints for creating payment orders and receiving payment callbacks.
 */
package com.dravorio.sdk.payment.google.core;

public class Constant {

    public static final String paymentOrderUrl = "http://payment.studio.example/payment/order";
    public static final String paymentCallbackUrl = "http://payment.studio.example/payment/callback";

}
