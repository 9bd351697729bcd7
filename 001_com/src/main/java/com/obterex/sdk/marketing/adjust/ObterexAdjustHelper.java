/*
 * Bridges the SDK's marketing lifecycle to the Adjust SDK. initialize must run first: it reads the
 * tokens from the config, starts Adjust with an attribution listener, and only then marks the
 * helper initialized. The listener and onUserLogin share the static click label. A label that
 * arrives before a user id is known is held and forwarded to the marketing listener on the next
 * login. Lifecycle and network callbacks go straight to Adjust, and event tracking builds an
 * AdjustEvent from a token plus optional callback parameters.
 */
package com.obterex.sdk.marketing.adjust;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAdjustHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    /**
     * Eagerly created singleton; every caller shares the tokens and flags that initialize sets on
     * it.
     */
    private static final ObterexAdjustHelper instance = new ObterexAdjustHelper();
    private String appToken;
    private String firstLaunchEventToken;
    private String newUserEventToken;
    /**
     * When true, onUserLogin sends the first-launch event on every login instead of only on the
     * first launch.
     */
    private boolean isResendEventEnabled;
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    /**
     * Static so the label set by the attribution callback survives until onUserLogin can forward
     * it together with a uid.
     */
    private static String adjustClickLabel;

    public static ObterexAdjustHelper getInstance() {
        return ObterexAdjustHelper.instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.d(LOG_TAG, "adjust helper init with config data");
        // app_token and first_launch_event_token are required: getString throws if either is
        // absent, which aborts initialization before the helper is marked initialized.
        appToken = config.getString("app_token");
        firstLaunchEventToken = config.getString("first_launch_event_token");

        if (config.has("new_user_event_token")) {
            newUserEventToken = config.getString("new_user_event_token");
        }
        if (config.has("enable_resend_event")) {
            isResendEventEnabled = config.getBoolean("enable_resend_event");
        }
        String environment = RuntimeConstantsUtils.getEnvironment();
        // The environment is taken from runtime constants, not from the config object.
        AdjustConfig adjustConfig = new AdjustConfig(ContextUtils.getCurrentActivity(), appToken, environment);
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setEventBufferingEnabled(false);
        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                LogUtil.d(LOG_TAG, "adjustAttribution.trackerToken = "+adjustAttribution.trackerToken);
                LogUtil.d(LOG_TAG, "adjustAttribution.trackerName = "+adjustAttribution.trackerName);
                LogUtil.d(LOG_TAG, "adjustAttribution.clickLabel = "+adjustAttribution.clickLabel);
                // The adid is persisted so getAdjustId still has a value when Adjust.getAdid
                // returns null.
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(KEY_ADJUST_ID, adjustAttribution.adid);
                }
                if (adjustAttribution.clickLabel != null) {
                    adjustClickLabel = adjustAttribution.clickLabel;
                    // Forwards only when a user id already exists; otherwise onUserLogin forwards
                    // the stored label later.
                    if (ContextUtils.getCurrentUser().getUid() != null && ObterexSdk.marketingListener != null) {
                        ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                    }
                }

            }
        });
        Adjust.onCreate(adjustConfig);
        // Adjust starts offline only when the SDK runs in offline mode and no network is
        // available; netWorkConnection switches it back once connected.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.setOfflineMode(true);
        }
        // Set last, so an exception earlier in this method leaves the helper uninitialized.
        helperConfig = config;
        helperInitialized = true;
    }

    public String getAdjustId() {
        // Prefers the live id from Adjust and falls back to the one saved by the attribution
        // listener; returns null if neither exists.
        String adjustId = Adjust.getAdid();
        if (adjustId == null) {
            adjustId = LocalStorageUtils.retrieve(KEY_ADJUST_ID, null);
        }
        return adjustId;
    }

    public void adjustTrackEvent(String eventToken) {

        try {
            JSONObject logJson = new JSONObject();
            logJson.put("eventToken",eventToken);
            // The event token is also written to the log file before tracking; a JSON failure here
            // only prints a trace and tracking still happens.
            LogUtil.LogToFile(logJson.toString(), "adjustTrackEvent", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.d(LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.d(LOG_TAG, "Adjust helper onUserLogin.");
        // Example: with resend disabled this fires once, on the first launch; with resend enabled
        // it fires on each login. The uid is sent as the fpid callback parameter.
        if (ObterexSdk.isFirstLaunch() || isResendEventEnabled) {
            AdjustEvent event = new AdjustEvent(firstLaunchEventToken);
            event.addCallbackParameter("fpid", uid);
            Adjust.trackEvent(event);
        }
        if (uid != null && adjustClickLabel != null) {
            LogUtil.d(LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            if (ObterexSdk.marketingListener != null) {
                ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
            }
        }
    }

    @Override
    public void onNewUser(final String uid) {
        // No event is sent when the config had no new_user_event_token, and the fpid parameter is
        // left out for an empty uid.
        if (!TextUtils.isEmpty(newUserEventToken)) {
            AdjustEvent event = new AdjustEvent(newUserEventToken);
            if (!TextUtils.isEmpty(uid)) {
                event.addCallbackParameter("fpid", uid);
            }
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        LogUtil.d(LOG_TAG, "Adjust send install referrer");
        // Hands the install referrer intent to a fresh Adjust receiver instance rather than a
        // registered one.
        AdjustReferrerReceiver referrerReceiver = new AdjustReferrerReceiver();
        referrerReceiver.onReceive(context,intent);
    }

    public void adjustTrackEvent(String eventToken,HashMap<String,String> param){
        AdjustEvent event = new AdjustEvent(eventToken);
        // A null or empty map sends the event with no callback parameters.
        if (param!=null && param.size() >0){
            for (String key : param.keySet()){
                event.addCallbackParameter(key,param.get(key));
            }
        }
        Adjust.trackEvent(event);
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Outside offline mode the connection state is ignored; inside it, Adjust is offline
        // exactly while the connection is lost.
        if (ContextUtils.isOffLineMode()) {
            Adjust.setOfflineMode(!isConnect);
        }
        Log.e("network_change","onNetWorkConnect-adjust");
    }

}
