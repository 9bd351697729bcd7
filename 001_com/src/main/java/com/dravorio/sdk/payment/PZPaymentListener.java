/*
 * Defines the callback that reports purchase outcomes and store product lookups to the caller.
 * Both callbacks treat a resultCode of zero as success and any other value as failure. On failure,
 * the order or list may be null.
 */
package com.dravorio.sdk.payment;

import java.util.List;

public interface PZPaymentListener {

	/**
	 * After users successfully pay, or there's an error will we call this method
	 *
	 * @param resultCode resultCode success = 0, failed != 0
	 * @param message    success/error message
	 * @param order      order information
	 */
	void onPayFinish(int resultCode, String message, PZOrder order);

	/**
	 * When the product list is obtained from the store, or there's an error, this method will be called
	 *
	 * @param resultCode resultCode success = 0, failed != 0
	 * @param message    success/error message
	 * @param list       product information list
	 */
	void onLocalizedProducts(int resultCode, String message, List<PZProduct> list);
}
