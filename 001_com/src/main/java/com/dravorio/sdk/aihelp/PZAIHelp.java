/*
 * Wraps the ELva chat service SDK as a holder-created singleton. init stores the keys and starts
 * the SDK, whose callback sets the initialized flag, and the show methods open help screens only
 * after that flag is set. A show call made too early reruns init with the stored keys instead of
 * showing anything, so the caller has to call it again.
 */
package com.dravorio.sdk.aihelp;

import android.app.Activity;

import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.ljoy.chatbot.utils.Log;

import java.util.HashMap;

public class PZAIHelp {
    private Activity mActivity;
    /**
     * Set only from the SDK's initialization callback and never reset.
     */
    private boolean initialized = false;
    private String appKey;
    private String domain;
    private String appId;

    private static final class PZAIHelpHolder {
        private static PZAIHelp INSTANCE = new PZAIHelp();
    }

    public static PZAIHelp getInstance() {
        return PZAIHelpHolder.INSTANCE;
    }

    public void init(Activity context, String appKey_EC, String domain_EC, String appId_EC) {
        this.mActivity = context;
        // A null activity still overwrites mActivity, but the keys stored by any earlier call stay
        // in place.
        if (mActivity == null) {
            Log.e("PZAIHelp", "init failed, context is null.");
        } else {
            appKey = appKey_EC;
            domain = domain_EC;
            appId = appId_EC;
            ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {
                @Override
                public void onInitialized() {
                    initialized = true;
                }
            });
            ELvaChatServiceSdk.init(context, appKey_EC, domain_EC, appId_EC);
        }
    }

    public void showFAQs() {
        if (initialized) {
            ELvaChatServiceSdk.showFAQs();
        } else {
            // Nothing is shown on this call; it reruns init with the saved values, which only logs
            // an error if no activity was ever given.
            init(mActivity, appKey, domain, appId);
        }
    }

    public void showSingleFAQ(String faqId) {
        if (initialized) {
            ELvaChatServiceSdk.showSingleFAQ(faqId);
        } else {
            init(mActivity, appKey, domain, appId);
        }
    }

    public void showElva(String playerName, String playerUid, String serverId, String showConversationFlag, HashMap<String, Object> customData) {
        if (initialized) {
            // A null customData picks the SDK overload that takes no custom data.
            if (customData != null) {
                ELvaChatServiceSdk.showElva(playerName, playerUid, serverId, showConversationFlag, customData);
            } else {
                ELvaChatServiceSdk.showElva(playerName, playerUid, serverId, showConversationFlag);
            }

        } else {
            init(mActivity, appKey, domain, appId);
        }
    }

    /**
     * Passes the values straight to the SDK without checking the initialized flag.
     */
    public void setPlayerInfo(String gameName, String userId, String userName, String serverId) {
        ELvaChatServiceSdk.setName(gameName);
        ELvaChatServiceSdk.setUserId(userId);
        ELvaChatServiceSdk.setUserName(userName);
        ELvaChatServiceSdk.setServerId(serverId);
    }
}
