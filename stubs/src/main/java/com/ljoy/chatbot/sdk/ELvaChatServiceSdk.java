/*
 * Stand-in for AIHelp's customer support SDK (com.ljoy.chatbot.sdk.ELvaChatServiceSdk): keeps the
 * app's keys and the player it is told about, reports itself initialised through the callback, and
 * opens its support screen (ChatMainActivity) for the FAQs, one FAQ or the chat.
 */
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ljoy.chatbot.ChatMainActivity;

import java.util.HashMap;

public class ELvaChatServiceSdk {

    public interface OnInitializationCallback {
        void onInitialized();
    }

    private static OnInitializationCallback initializationCallback;
    private static Activity activity;
    private static String appId;
    private static String name;
    private static String userId;
    private static String userName;
    private static String serverId;

    public static void setOnInitializedCallback(OnInitializationCallback callback) {
        initializationCallback = callback;
    }

    /** Keeps the app's keys; with all three given, reports initialised on the main thread. */
    public static void init(Activity context, String appKey, String domain, String appIdValue) {
        activity = context;
        appId = appIdValue;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appIdValue)) {
            android.util.Log.e("ELvaChatServiceSdk", "init: appKey, domain and appId are needed");
            return;
        }
        final OnInitializationCallback callback = initializationCallback;
        // This stub reports itself initialised without reaching AIHelp's servers and checks only
        // that the three values are not empty.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onInitialized();
            }
        });
    }

    public static void showFAQs() {
        show(ChatMainActivity.SHOW_FAQS, null);
    }

    public static void showSingleFAQ(String faqId) {
        show(ChatMainActivity.SHOW_SINGLE_FAQ, new Intent().putExtra("faqId", faqId));
    }

    public static void showElva(String playerName, String playerUid, String serverIdValue, String showConversationFlag) {
        showElva(playerName, playerUid, serverIdValue, showConversationFlag, null);
    }

    public static void showElva(String playerName, String playerUid, String serverIdValue, String showConversationFlag,
                                HashMap<String, Object> customData) {
        userName = playerName;
        userId = playerUid;
        serverId = serverIdValue;
        Intent extras = new Intent().putExtra("showConversationFlag", showConversationFlag);
        if (customData != null) {
            extras.putExtra("customData", customData);
        }
        show(ChatMainActivity.SHOW_ELVA, extras);
    }

    public static void setName(String gameName) {
        name = gameName;
    }

    public static void setUserId(String value) {
        userId = value;
    }

    public static void setUserName(String value) {
        userName = value;
    }

    public static void setServerId(String value) {
        serverId = value;
    }

    private static void show(String what, Intent extras) {
        if (activity == null) {
            android.util.Log.e("ELvaChatServiceSdk", "not initialised");
            return;
        }
        Intent intent = new Intent(activity, ChatMainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("show", what)
                .putExtra("appId", appId)
                .putExtra("name", name)
                .putExtra("userId", userId)
                .putExtra("userName", userName)
                .putExtra("serverId", serverId);
        activity.startActivity(intent);
    }
}
