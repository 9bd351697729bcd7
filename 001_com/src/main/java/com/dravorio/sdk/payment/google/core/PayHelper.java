/*
 * Creates and verifies in-app purchase orders against a payment server. createOrder builds a
 * request from app data, platform config, account and player ids and product fields. It posts that
 * request on the shared thread pool and, when the reply code is zero, turns the reply into a
 * PZOrder for the listener. verifyOrder posts a map the caller builds and passes on the server's
 * code and message. Both listeners run on the pool's worker thread, so a caller must switch
 * threads before touching UI.
 */
package com.dravorio.sdk.payment.google.core;

import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.HttpUtils;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {
    /**
     * Every id is read from the platform, account and player singletons at call time, so a
     * configured platform, an offline user and a player must already exist. The product id goes
     * out twice, as product_id and as real_product_id.
     */
    public static void createOrder(final PZProduct product, final CreateOrderListener createOrderListener) {
        final JSONObject json = PZAppData.getInstance().toJSON();
        try {
            json.put("appid", PZPlatform.getInstance().getConfig().getGameId());
            json.put("appservid", PZPlatform.getInstance().getConfig().getCallbackId());
            json.put("fpid", PZAccount.getInstance().getOfflineUser().getUserId());
            json.put("game_uid", PZPlatform.getInstance().getPlayer().getPlayerId());
            json.put("channel", "googleplay");
            json.put("product_id", product.getProductId());
            json.put("real_product_id", product.getProductId());
            json.put("package_channel", PZChannelConfig.getInstance().getPackageChannel());
            json.put("developer_payload", product.getPayload());
            json.put("currency", product.getCurrency());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.post("https://payment.vendor.example/payment/order", json);
                Log.d("PayHelper", "createOrder result=" + result);
                // A null or empty reply counts as a connection failure and reaches the listener as
                // code 9999.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 when code is absent, so a reply with no code at all
                        // takes the success branch.
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            // data is read as a string and parsed again. If data is missing, the
                            // empty string fails to parse and the listener gets 20011.
                            JSONObject jsonData = new JSONObject(jsonObject.optString("data"));
                            String orderId = jsonData.optString("order_id");
                            PZOrder order = new PZOrder();
                            order.setProductId(product.getProductId());
                            order.setProductName(product.getTitle());
                            order.setOrderId(orderId);
                            // The order's payload is the server order id, not the developer
                            // payload that was sent in the request.
                            order.setPayload(orderId);
                            order.setUserId(PZAccount.getInstance().getOfflineUser().getUserId());
                            order.setPlayerId(PZPlatform.getInstance().getPlayer().getPlayerId());
                            order.setServerId(PZPlatform.getInstance().getPlayer().getServerId());
                            order.setAmount(product.getAmount());
                            order.setCurrency(product.getCurrency());
                            order.setGameId(PZPlatform.getInstance().getConfig().getGameId());
                            order.setChannel("googleplay");
                            order.setPackage_channel(PZChannelConfig.getInstance().getPackageChannel());

                            if (createOrderListener != null) {
                                createOrderListener.createOrder(0, "", order);
                            }
                        } else {
                            if (createOrderListener != null) {
                                // A non-zero code passes on the server's msg text with a null
                                // order.
                                createOrderListener.createOrder(code, jsonObject.optString("msg"), null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createOrderListener != null) {
                            createOrderListener.createOrder(20011, "Parse data exception !", null);
                        }
                    }
                } else if (createOrderListener != null) {
                    createOrderListener.createOrder(9999, "Create order request, http connect error !", null);
                }
            }
        });
    }

    /**
     * The map is posted exactly as the caller built it. The listener gets the server's code and
     * its message field, while createOrder reads msg instead. If the reply is empty or not JSON,
     * the listener is never called.
     */
    public static void verifyOrder(final HashMap<String, Object> data, final VerifyOrderListener verifyOrderListener) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.post("https://payment.vendor.example/payment/callback", data);
                Log.d("PayHelper", "verifyOrder result=" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String message = jsonObject.optString("message");
                        if (verifyOrderListener != null) {
                            verifyOrderListener.verifyOrder(code, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public interface CreateOrderListener {
        void createOrder(int errCode, String errMsg, PZOrder pzOrder);
    }

    public interface VerifyOrderListener {
        void verifyOrder(int errCode, String errMsg);
    }
}
