/*
 * Stand-in for the Google Play billing service (the Play Store app's in-app billing, version 3)
 * behind com.android.vending.billing.IInAppBillingService. It knows the products its caller gives
 * it (setProducts, from a script line or a test), answers product details from them, and answers
 * every purchase unpaid: its buy intent is a screen whose answer is the person's (a cancel). Only a
 * test's own call (markPaid) turns a purchase paid. It holds no signing key, so the purchase data it
 * hands back carries no signature.
 *
 * The host runner and tests make the app's bindService reach it under Robolectric:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *       BillingService.bindIntent(), BillingService.COMPONENT, BillingService.binder(app));
 */
package standin.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "standin.billing.BillingService");
    /** The action of the buy screen that the buy intent opens. */
    public static final String BUY_ACTION = "standin.billing.BUY";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** Purchases started and not answered yet, by product id. */
    private static final Map<String, JSONObject> started = new LinkedHashMap<>();
    /** Purchases marked paid and not consumed, by purchase token. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final List<String> consumed = new ArrayList<>();
    private static int orderCount;

    private final Context context;

    private BillingService(Context context) {
        this.context = context;
    }

    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage("com.android.vending");
    }

    /** The service as bound by an app running in {@code context}. */
    public static IBinder binder(Context context) {
        return new BillingService(context);
    }

    /**
     * The products the service knows, replacing those before (and their purchases): a JSON array of
     * objects with productId, type ("inapp" when left out, or "subs"), title, description, price,
     * price_amount_micros and price_currency_code.
     */
    public static synchronized void setProducts(String productsJson) throws JSONException {
        products.clear();
        started.clear();
        owned.clear();
        consumed.clear();
        JSONArray array = new JSONArray(productsJson);
        for (int i = 0; i < array.length(); i++) {
            JSONObject product = new JSONObject(array.getJSONObject(i).toString());
            if (!product.has("type")) {
                product.put("type", "inapp");
            }
            products.put(product.getString("productId"), product);
        }
    }

    /**
     * A test's own call: the started purchase of {@code productId} is paid. Returns the result the
     * buy screen gives for it (RESPONSE_CODE 0, the purchase data, an empty signature); the purchase
     * is owned until consumed. Not public, so no script reaches it: tests call it by reflection.
     */
    static synchronized Intent markPaid(String productId) throws JSONException {
        JSONObject purchase = started.remove(productId);
        if (purchase == null) {
            throw new IllegalStateException("no purchase of " + productId + " was started");
        }
        purchase.put("purchaseState", 0);
        owned.put(purchase.getString("purchaseToken"), purchase);
        return new Intent()
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** The purchase tokens consumed so far. */
    public static synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        synchronized (BillingService.class) {
            for (String id : ids) {
                JSONObject product = products.get(id);
                if (product != null && product.optString("type").equals(type)) {
                    details.add(product.toString());
                }
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        synchronized (BillingService.class) {
            JSONObject product = products.get(sku);
            if (product == null || !product.optString("type").equals(type)) {
                answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
                return answer;
            }
            for (JSONObject purchase : owned.values()) {
                if (purchase.optString("productId").equals(sku)) {
                    answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                    return answer;
                }
            }
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "GPA.standin-" + (++orderCount));
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 1);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            started.put(sku, purchase);
            Intent buy = new Intent(BUY_ACTION).setPackage("com.android.vending")
                    .putExtra("productId", sku)
                    .putExtra("title", product.optString("title"))
                    .putExtra("price", product.optString("price"))
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orderCount, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (BillingService.class) {
            for (JSONObject purchase : owned.values()) {
                JSONObject product = products.get(purchase.optString("productId"));
                if (product != null && product.optString("type").equals(type)) {
                    items.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    signatures.add("");
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (BillingService.class) {
            if (owned.remove(purchaseToken) == null) {
                return ITEM_NOT_OWNED;
            }
            consumed.add(purchaseToken);
            return OK;
        }
    }
}
