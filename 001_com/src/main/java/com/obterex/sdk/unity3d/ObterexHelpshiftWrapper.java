/*
 * Passes Unity's Helpshift calls to the shared ObterexHelpshift instance, and setDelegate installs
 * a listener that reports both the cached and the server unread count under the same message name,
 * so Unity receives one stream of counts and cannot tell their source apart.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;

import com.obterex.sdk.helpshift.ObterexHelpshift;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Static bridge from Unity to ObterexHelpshift. Unread counts come back by UnitySendMessage.
 */
public class ObterexHelpshiftWrapper {

    private static String gameObject;
    private static Activity activity;

    public static void setGameObject(String gameObjectName) {
        activity = ContextUtils.getCurrentActivity();
        gameObject = gameObjectName;
    }

    public static void setDelegate() {
        ObterexHelpshift.getInstance().setDelegate(new ObterexHelpshift.Delegate() {
            @Override
            public void unreadCacheCount(int count) {
                // A count of 3 becomes {"hsMessagesCount":"3"}, with the number sent as a JSON
                // string rather than a JSON number.
                String jsonMsg = String.format("{\"hsMessagesCount\":\"%d\"}", count);
                UnityPlayer.UnitySendMessage(gameObject,
                        "DidReceiveUnreadMessagesCount", jsonMsg);
            }

            @Override
            public void unreadServerCount(int count) {
                // Same message name and shape as the cached count above.
                String jsonMsg = String.format("{\"hsMessagesCount\":\"%d\"}", count);
                UnityPlayer.UnitySendMessage(gameObject,
                        "DidReceiveUnreadMessagesCount", jsonMsg);
            }
        });
    }

    /**
     * Returns nothing; any count reaches Unity through the callbacks installed by setDelegate.
     */
    public static void RequestUnreadMessageCount(boolean isRemote) {
        ObterexHelpshift.getInstance().RequestUnreadMessageCount(isRemote);
    }

    public static void showConversation() {
        ObterexHelpshift.getInstance().showConversation();
    }

    public static void showFAQs() {
        ObterexHelpshift.getInstance().showFAQs();
    }

}
