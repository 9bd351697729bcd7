/*
 * Gives Unity one static entry point to ObterexSdk. install and installOffLineModule choose
 * production or sandbox settings from the environment string, register push and marketing
 * listeners that turn each event into JSON for UnitySendMessage, and then start the SDK with a
 * listener that reports success or error. Both install paths share message names, so Unity cannot
 * tell which one reported. Every callback reads gameObject when it fires, so setGameObject should
 * come before either install. The other methods convert Unity's simple arguments, such as an int
 * language or a JSON string, and forward them to ObterexSdk.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for Unity. It forwards calls to ObterexSdk and reports install, push and
 * marketing events by UnitySendMessage to the object named in gameObject.
 */
public class ObterexSdkWrapper {

    /**
     * Name of the Unity object that every listener in this class addresses.
     */
    private static String gameObject;

    private static final String TAG = ObterexSdkWrapper.class.getSimpleName();

    public static void setGameObject(String gameObjectName) {
        gameObject = gameObjectName;
    }

    /**
     * activity, gameId and gameKey go straight to ObterexSdk.install; only environment is
     * interpreted here.
     */
    public static void install(Activity activity, String gameId, String gameKey, String environment) {

        ObterexSettings settings;
        // The environment is compared case-insensitively with the Production name, lowercased with
        // Locale.ROOT so the device locale cannot change the letters: Production or PRODUCTION
        // selects production settings, while sandbox, prod or an empty string selects sandbox. A
        // null environment throws NullPointerException here, before any listener is registered.
        if (ObterexSettings.EnviromentType.Production.name().toLowerCase(Locale.ROOT).equals(environment.toLowerCase(Locale.ROOT))) {
            settings = ObterexSettings.productionFactory();
        } else {
            settings = ObterexSettings.sandboxFactory();
        }

        // Both listeners are registered before ObterexSdk.install is called, so they are in place
        // when installation begins.
        ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener() {

            @Override
            public void onReceivePushNotification(String channel, boolean isAppInForeground, String message) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("channel", channel);
                notificationMap.put("isAppInForeground", isAppInForeground);
                notificationMap.put("message", message);
                // The Object-valued map keeps the flag as a JSON boolean, such as
                // {"channel":"c","isAppInForeground":true,"message":"m"}; key order is not fixed
                // because HashMap keeps none.
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveNotificationMessage", notificationJsonObj.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isRegister, String pushToken) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("isRegister", isRegister);
                notificationMap.put("pushToken", pushToken);

                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushRegisterReadyMessage", notificationJsonObj.toString());
            }

            @Override
            public void onPushNotificationClickBack(String message) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("pushMessage", message);
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                // The click payload uses the key pushMessage, not message as in the receive event.
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushNotificationClickBack", notificationJsonObj.toString());
            }
        });

        ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {

            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                // A String-valued map, so channel, label and fpid all arrive as JSON strings.
                HashMap<String, String> marketingMap = new HashMap<>();
                marketingMap.put("channel", channel);
                marketingMap.put("label", label);
                marketingMap.put("fpid",fpid);
                JSONObject marketingJsonObj = new JSONObject(marketingMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveMarketingMessage", marketingJsonObj.toString());
            }
        });

        // Install success sends an empty payload; an error sends the ObterexError as JSON text
        // from toJsonString.
        ObterexSdk.install(activity, gameId, gameKey, settings, new ObterexSdk.OnInstallSdkListener() {

            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallSuccess", "");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallError", error.toJsonString());
            }
        });
    }

    /**
     * Same steps as install, including registering both listeners again, but the SDK is started
     * through installOffLine with proConfig as an extra final argument.
     */
    public static void installOffLineModule(Activity activity, String gameId, String gameKey, String environment, String proConfig) {
        ObterexSettings settings;
        // Same environment rule as install: only a case-insensitive match of Production chooses
        // production settings.
        if (ObterexSettings.EnviromentType.Production.name().toLowerCase(Locale.ROOT).equals(environment.toLowerCase(Locale.ROOT))) {
            settings = ObterexSettings.productionFactory();
        } else {
            settings = ObterexSettings.sandboxFactory();
        }

        ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener() {

            @Override
            public void onReceivePushNotification(String channel, boolean isAppInForeground, String message) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("channel", channel);
                notificationMap.put("isAppInForeground", isAppInForeground);
                notificationMap.put("message", message);
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveNotificationMessage", notificationJsonObj.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isRegister, String pushToken) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("isRegister", isRegister);
                notificationMap.put("pushToken", pushToken);

                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushRegisterReadyMessage", notificationJsonObj.toString());
            }

            @Override
            public void onPushNotificationClickBack(String message) {
                HashMap<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("pushMessage", message);
                JSONObject notificationJsonObj = new JSONObject(notificationMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushNotificationClickBack", notificationJsonObj.toString());
            }
        });

        ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {

            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                HashMap<String, String> marketingMap = new HashMap<>();
                marketingMap.put("channel", channel);
                marketingMap.put("label", label);
                marketingMap.put("fpid", fpid);
                JSONObject marketingJson = new JSONObject(marketingMap);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveMarketingMessage", marketingJson.toString());
            }
        });

        // Results come back under the same OnObterexSdkInstallSuccess and OnObterexSdkInstallError
        // names as install.
        ObterexSdk.installOffLine(activity, gameId, gameKey, settings, new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallSuccess", "");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallError", error.toJsonString());
            }
        }, proConfig);
    }

    /**
     * language is an ordinal into ObterexLanguage.values(), so the Unity side must keep the same
     * order. A value outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
     */
    public static void setGameLanguage(int language) {
        LogUtil.d("ObterexSdkWrapper","setGameLanguage language code = "+language);
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.values()[language]);
    }

    public static void startGameServer() {
        ObterexSdk.startGameServer();
    }

    public static void endGameServer() {
        ObterexSdk.endGameServer();
    }

    public static boolean isSdkInstalled() {
        return ObterexSdk.isSdkInstalled();
    }

    public static void logUserLogin(String uid) {
        ObterexSdk.logUserLogin(uid);
    }

    public static void logNewUser(String uid) {
        ObterexSdk.logNewUser(uid);
    }

    public static void logUserLogout() {
        ObterexSdk.logUserLogout();
    }

    public static void logUserInfoUpdate(String serverId, String gameUserId, String gameUserName, String level, String vipLevel, boolean isPaidUser) {
        // A new UserInfo is built on each call and filled by one update call before it is logged;
        // level and vipLevel stay strings as Unity passed them.
        UserInfo userInfo = new UserInfo();
        userInfo.update(serverId, gameUserId, gameUserName, level, vipLevel, isPaidUser);
        ObterexSdk.logUserInfoUpdate(userInfo);
    }

    public static void logPayment(String productId, String transactionId, String throughCargo, String purchaseData) {
        try {
            // purchaseData must parse as a JSON object; if it does not, the trace is printed and
            // the payment is not logged. The last argument is always null on this path.
            ObterexSdk.logPayment(productId, transactionId, throughCargo, new JSONObject(purchaseData), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setConfigEndPointBackUp(String backUp) {
        // TextUtils.isEmpty is true for both null and an empty string, so either throws
        // IllegalArgumentException and the SDK is never called.
        if (TextUtils.isEmpty(backUp)) {
            throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
        }

        ObterexSdk.setConfigEndpointBackup(backUp);
    }

    public static void setPushSmallIcon() {

    }

    /**
     * Lifecycle calls pass the given activity straight to ObterexSdk.
     */
    public static void onStart(Activity activity) {
        ObterexSdk.onStart(activity);
    }

    public static void onResume(Activity activity) {
        ObterexSdk.onResume(activity);
    }

    public static void onPause(Activity activity) {
        ObterexSdk.onPause(activity);
    }

    public static void onStop(Activity activity) {
        ObterexSdk.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        ObterexSdk.onDestroy(activity);
    }

    /**
     * Request code, response code and the result Intent are passed on unchanged.
     */
    public static void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
        ObterexSdk.onActivityResult(activity, requestCode, responseCode, data);
    }

}
