/*
 * Receives calls from Unity, mostly as JSON strings, turns them into SDK objects and forwards them
 * to the PZPlatform singleton. Parsing uses opt getters, so an absent key becomes an empty string,
 * false or 0 instead of an error. A malformed string is logged, and in most methods the call still
 * goes through with default values. Results travel back through listeners and fields inherited
 * from UnityMessage, such as mSDKListener, mSurveyListener, gameObject and rumHandleEvent.
 */
package com.dravorio.sdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.dravorio.sdk.PZConfig;
import com.dravorio.sdk.PZGameInfo;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZPlayer;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.unity.base.UnityMessage;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity与Native通信桥梁
 */
public class UnityBridge extends UnityMessage {
    private static final String TAG = UnityBridge.class.getSimpleName();
    /**
     * This is the permission type code that hasGranted checks, and it is the only type handled.
     */
    private static final int NOTIFICATION = 0;

    /**
     * bundle, json and values are reassigned by each trace call and hold the last event's data.
     */
    private Bundle bundle;
    private JSONObject json;
    private Map<String, Object> values;

    // 设置Unity子对象名称
    public void setGameObjectName(String gameObjectName) {
        Log.d(TAG, "Call setGameObjectName gameObject=" + gameObjectName);
        // The name is kept in the gameObject field inherited from UnityMessage.
        gameObject = gameObjectName;
    }

    /**
     * Config keys are gameId, secret, callbackId, offlineEnable, debug and pushDisable. Only the
     * JSONObject constructor can throw here, so malformed input gives an empty PZConfig, and init
     * still runs with it.
     */
    public void initNativeSDK(String configString) {
        Log.d(TAG, "Call initNativeSDK. UnityBridge version: 1.1.0");
        Log.d(TAG, "config received");
        PZConfig pzConfig = new PZConfig();

        try {
            JSONObject jsonObject = new JSONObject(configString);
            pzConfig.setGameId(jsonObject.optString("gameId"));
            pzConfig.setGameSecret(jsonObject.optString("secret"));
            pzConfig.setCallbackId(jsonObject.optString("callbackId"));
            pzConfig.setOfflineEnable(jsonObject.optBoolean("offlineEnable"));
            pzConfig.setDebug(jsonObject.optBoolean("debug"));
            pzConfig.setPushDisable(jsonObject.optBoolean("pushDisable"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().init(pzConfig, mSDKListener);
    }

    public void login() {
        Log.d(TAG, "Call login.");
        PZPlatform.getInstance().login();
    }

    public void socialLogin(int type) {
        Log.d(TAG, "Call socialLogin. type=" + type);
        PZPlatform.getInstance().socialLogin(type);
    }

    public void logout() {
        Log.d(TAG, "Call logout.");
        PZPlatform.getInstance().logout();
    }

    public void resetAccount() {
        Log.d(TAG, "Call resetAccount.");
        PZPlatform.getInstance().resetAccount();
    }

    public void switchAccount(int type) {
        Log.d(TAG, "Call switchAccount. type=" + type);
        PZPlatform.getInstance().switchAccount(type);
    }

    public void bindAccount(int type) {
        Log.d(TAG, "Call bindAccount. type=" + type);
        PZPlatform.getInstance().bindAccount(type);
    }

    public void unbindAccount(int type) {
        Log.d(TAG, "Call unbindAccount. type=" + type);
        PZPlatform.getInstance().unbindAccount(type);
    }

    public boolean isBound() {
        return PZPlatform.getInstance().isBound();
    }

    public String getOfflineUser() {
        return PZPlatform.getInstance().getOfflineUser().toJSON().toString();
    }

    public void enterGame(String playerString) {
        Log.d(TAG, "Call enterGame. player=" + playerString);
        PZPlayer player = new PZPlayer();

        // Only the constructor can throw, so malformed input leaves the player empty, and that
        // empty player is still entered.
        try {
            JSONObject jsonObject = new JSONObject(playerString);
            player.setPlayerId(jsonObject.optString("playerId"));
            player.setServerId(jsonObject.optString("serverId"));
            player.setLevel(jsonObject.optString("level"));
            player.setVipLevel(jsonObject.optString("vipLevel"));
            player.setCreateTime(jsonObject.optString("createTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().enterGame(player);
    }

    public void localizedProducts(String productIdsString) {
        Log.d(TAG, "localizedProducts=" + productIdsString);
        // A null or empty string skips the call entirely. Malformed JSON still sends an empty
        // list.
        if (!TextUtils.isEmpty(productIdsString)) {
            List<String> productIds = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(productIdsString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    productIds.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PZPlatform.getInstance().localizedProducts(productIds);
        }
    }

    public void pay(String productString) {
        Log.d(TAG, "pay=" + productString);
        final PZProduct product = new PZProduct();

        try {
            JSONObject jsonObject = new JSONObject(productString);
            product.setProductId(jsonObject.optString("productId"));
            product.setTitle(jsonObject.optString("title"));
            product.setDescription(jsonObject.optString("description"));
            product.setCurrency(jsonObject.optString("currency"));
            product.setPrice(jsonObject.optString("price"));
            product.setPayload(jsonObject.optString("payload"));
            // amount arrives as text. optString also turns a number such as 4.99 into "4.99",
            // which Float.valueOf reads as 4.99f. If amount is absent, the string is empty and
            // setAmount is skipped.
            String amount = jsonObject.optString("amount");
            if (!TextUtils.isEmpty(amount)) {
                product.setAmount(Float.valueOf(amount));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().pay(product);
    }

    public String getSDKVersion() {
        return PZPlatform.getInstance().getSDKVersion();
    }

    public void showSurveys(String surveyId) {
        Log.d(TAG, "Call showSurveys method. surveyId=" + surveyId);
        PZPlatform.getInstance().showSurveys(surveyId, mSurveyListener);
    }

    public void storeReview() {
        PZPlatform.getInstance().storeReview();
    }

    public void goToSetting() {
        PZPlatform.getInstance().goToSetting();
    }

    public void setGameInfo(String gameInfoString) {
        Log.d(TAG, "Call setGameInfo method. gameInfo=" + gameInfoString);
        PZGameInfo pzGameInfo = new PZGameInfo();
        try {
            JSONObject json = new JSONObject(gameInfoString);
            pzGameInfo.setGameVersion(json.optString("gameVersion"));
            pzGameInfo.setResVersion(json.optString("resVersion"));
            pzGameInfo.setGameLanguage(json.optString("language"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PZPlatform.getInstance().setGameInfo(pzGameInfo);
    }

    /**
     * Static, so Unity can call it without an instance. It builds the dialog on the UI thread of
     * the platform's activity, with one button that only dismisses it.
     */
    public static void showMessageBox(String title, String message) {
        final Activity activity = PZPlatform.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * msg is not read. The inherited rumHandleEvent is handed to Analyze.
     */
    public void setRUMHandleEvent(String msg) {
        Analyze.setRUMHandleEvent(rumHandleEvent);
    }

    /**
     * Every value is flattened to text: {"lv":3} sends lv as "3", and a nested object arrives as
     * its JSON text. Malformed attrs still send the event, with an empty map.
     */
    public void traceEvent(String event, String attrs) {
        values = new HashMap<>();
        try {
            json = new JSONObject(attrs);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, json.optString(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PZPlatform.getInstance().traceEvent(event, values);
    }

    public void traceADJEvent(String adjEventToken) {
        PZPlatform.getInstance().traceADJEvent(adjEventToken);
    }

    /**
     * Uses the same flattening as traceEvent, but into a Bundle of CharSequence values.
     */
    public void traceFBEvent(String eventName, String attrs) {
        bundle = new Bundle();
        try {
            json = new JSONObject(attrs);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putCharSequence(key, json.optString(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PZPlatform.getInstance().traceFBEvent(eventName, bundle);
    }

    public void traceCompleteTutorial() {
        PZPlatform.getInstance().traceCompleteTutorial();
    }

    public void displayLocalNotification(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // style 1 takes the custom path, which has no subtitle. Any other value, including a
            // missing style read as 0, uses the standard path. A missing delay is read as 0.
            int style = jsonObject.optInt("style");
            if (style == 1) {
                PZPlatform.getInstance().displayLocalCustomNotification(
                        jsonObject.optString("title"),
                        jsonObject.optString("message"),
                        jsonObject.optString("data"),
                        jsonObject.optString("audioName"),
                        jsonObject.optInt("delay"));
            } else {
                PZPlatform.getInstance().displayLocalNotification(
                        jsonObject.optString("title"),
                        jsonObject.optString("subtitle"),
                        jsonObject.optString("message"),
                        jsonObject.optString("data"),
                        jsonObject.optString("audioName"),
                        jsonObject.optInt("delay"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void displayLocalRepeatNotification(String title, String message, String data, String audioName, int delay, long interval) {
        PZPlatform.getInstance().displayLocalRepeatNotification(title, message, data, audioName, delay, interval);
    }

    public void clearAllNotifications() {
        PZPlatform.getInstance().clearAllNotifications();
    }

    public void cancelAllNotifications() {
        PZPlatform.getInstance().cancelAllNotifications();
    }

    /**
     * Answers through the inherited notificationEnable with "1" or "0" instead of a return value.
     * Any type other than NOTIFICATION gets no answer.
     */
    public void hasGranted(int type) {
        switch (type) {
            case NOTIFICATION:
                if (PZPlatform.getInstance().isNotificationEnabled()) {
                    notificationEnable("1");
                } else {
                    notificationEnable("0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lint requires callers of this method to run on API 26 or newer.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void openNotificationSetting() {
        PZPlatform.getInstance().openNotificationSetting();
    }

    public String getPushDeviceTokenMessage() {
        return PZPlatform.getInstance().getPushDeviceTokenMessage();
    }

    public boolean isConnected() {
        return PZPlatform.getInstance().isConnected();
    }

    public void disconnect() {
        PZPlatform.getInstance().disconnect();
    }

    public void shareLink(int type, String msg) {
        // type is not read. Malformed msg skips the share, so no listener call comes back.
        try {
            JSONObject json = new JSONObject(msg);
            PZPlatform.getInstance().shareLink(json.optString("linkUrl"), json.optString("quote"), mShareLinkListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sharePhoto(int type, String msg, byte[] data, int length) {
        // Unlike shareLink, malformed msg still shares, with an empty caption and image URL. The
        // image bytes and length pass through unchanged.
        String caption = "";
        String imageUrl = "";
        try {
            JSONObject json = new JSONObject(msg);
            caption = json.optString("caption");
            imageUrl = json.optString("imageUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PZPlatform.getInstance().sharePhoto(data, length, imageUrl, caption, mSharePhotoListener);
    }

    public void setAvatarSize(int width, int height) {
        PZPlatform.getInstance().setAvatarSize(width, height);
    }

    /**
     * type is not read, and the friend list comes back through the inherited mFriendListener.
     */
    public void friends(int type) {
        PZPlatform.getInstance().friends(mFriendListener);
    }

    public void invite(int type, String msg) {
        // type is not read. Malformed msg skips the invite.
        try {
            JSONObject json = new JSONObject(msg);
            PZPlatform.getInstance().invite(json.optString("title"), json.optString("message"), inviteRequestListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void request(int type, String msg) {
        String title = null;
        String message = null;
        String data = null;
        // toUids is never assigned, so the request always goes out with null recipients. Malformed
        // msg still sends the request, with null texts and filterType 0.
        List<String> toUids = null;
        int filterType = 0;
        try {
            JSONObject json = new JSONObject(msg);
            title = json.optString("title");
            message = json.optString("message");
            data = json.optString("data");
            filterType = json.optInt("filterType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PZPlatform.getInstance().request(title, message, data, toUids, filterType, requestListener);
    }

    public void showFAQs() {
        PZPlatform.getInstance().showFAQs();
    }

    public String getAppId_BLY() {
        return PZChannelConfig.getInstance().getAppId_BLY();
    }

    public String getAppId_RUM() {
        String appId_RUM = "";
        // The debug flag in the platform config selects the debug app id instead of the release
        // one.
        if (PZPlatform.getInstance().getConfig().isDebug()) {
            appId_RUM = PZChannelConfig.getInstance().getAppId_RUM_Debug();
            Logger.d("RUM debug appId=" + appId_RUM);
        } else {
            appId_RUM = PZChannelConfig.getInstance().getAppId_RUM();
        }
        return appId_RUM;
    }

    public String getToken_RUM() {
        String token_RUM = "";
        if (PZPlatform.getInstance().getConfig().isDebug()) {
            token_RUM = PZChannelConfig.getInstance().getToken_RUM_Debug();
            // Only the fact that the debug token is in use is logged, not its value.
            Logger.d("RUM debug token in use");
        } else {
            token_RUM = PZChannelConfig.getInstance().getToken_RUM();
        }
        return token_RUM;
    }

    public String getUrl_RUM() {
        return PZChannelConfig.getInstance().getUrl_RUM();
    }

    public String getAppVersion() {
        return PZUtils.getAppVersionName(PZPlatform.getInstance().getActivity());
    }

    public String getClientId() {
        // Returns the device UUID from PZUtils, which is not the offline user's client id that
        // goes into the survey URL.
        return PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity());
    }
}
