/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.helpshift.Core;

/** The user-facing calls: language, user, the two screens and the unread count. */
public final class Support {

    public enum EnableContactUs { ALWAYS, NEVER, AFTER_VIEWING_FAQS }

    /** A user's conversation: the support team's replies and how many of them were read. */
    private static final class Conversation {
        final List<String> replies = new ArrayList<>();
        int read;
    }

    private static final Map<String, Conversation> conversations = new HashMap<>();
    private static String language;
    private static String userIdentifier;
    private static int cachedCount;

    private Support() {
    }

    public static void setSDKLanguage(String sdkLanguage) {
        language = sdkLanguage;
    }

    public static String getSDKLanguage() {
        return language;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    /** A reply of the support team to the current user (a test's or the push's own call). */
    public static synchronized void receiveReply(String text) {
        conversation().replies.add(text);
    }

    /** Opens the conversation; its replies count as read from then on. */
    public static void showConversation(Activity activity, ApiConfig config) {
        synchronized (Support.class) {
            Conversation conversation = conversation();
            conversation.read = conversation.replies.size();
        }
        open(activity, "conversation", config);
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        open(activity, "faqs", config);
    }

    /**
     * Posts the user's unread count to success as a Bundle {value, cache=false}; failure gets a
     * message when the service was not installed.
     */
    public static void getNotificationCount(Handler success, Handler failure) {
        if (!Core.isInstalled()) {
            failure.sendMessage(Message.obtain(failure, 0, "helpshift is not installed"));
            return;
        }
        int count;
        // The count comes only from replies kept in this process, so it starts at zero after a
        // restart, while Helpshift fetches the count from its servers.
        synchronized (Support.class) {
            Conversation conversation = conversation();
            count = conversation.replies.size() - conversation.read;
            cachedCount = count;
        }
        Bundle data = new Bundle();
        data.putInt("value", count);
        data.putBoolean("cache", false);
        success.sendMessage(Message.obtain(success, 1, data));
    }

    /** The count last fetched. */
    public static int getNotificationCount() {
        return cachedCount;
    }

    private static Conversation conversation() {
        Conversation conversation = conversations.get(String.valueOf(userIdentifier));
        if (conversation == null) {
            conversation = new Conversation();
            conversations.put(String.valueOf(userIdentifier), conversation);
        }
        return conversation;
    }

    private static void open(Activity activity, String screen, ApiConfig config) {
        Intent intent = new Intent(activity, SupportActivity.class);
        intent.putExtra("screen", screen);
        intent.putExtra("app_id", Core.getAppId());
        intent.putExtra("language", language);
        intent.putExtra("user", userIdentifier);
        intent.putExtra("options", String.valueOf(config.options));
        if (config.metadata != null) {
            intent.putExtra("metadata", config.metadata.toString());
            intent.putExtra("tags", Arrays.toString(config.metadata.getTags()));
        }
        intent.putExtra("flows", String.valueOf(config.flows));
        activity.startActivity(intent);
    }
}
