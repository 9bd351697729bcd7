/*
 * Builds one analytics event as two JSON objects: attributes holds identity and timing fields, and
 * properties holds app, device and network details. Both are filled once in the constructor from
 * the current activity, user and session. Subclasses can add to them through the protected fields
 * or the getters. trace logs the event and hands it to ObterexRum; toString folds properties into
 * attributes to give one JSON string.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RumBaseEvent {

    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();

    /**
     * Copied into attributes as "event" during construction, so setting it later does not change
     * the "event" field.
     */
    public String eventName;
    protected JSONObject attributes;
    protected JSONObject properties;

    public RumBaseEvent(String event) {
        this.eventName = event;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        String uid = userInfo == null ? null : userInfo.getUid();
        // appVersion combines the version name and code, so name "1.2" with code 34 becomes
        // "1.2.34".
        String appVersion = DeviceUtils.getGameVersionName(activity);
        int appBuild = DeviceUtils.getGameVersionCode(activity);
        appVersion = appVersion + '.' + appBuild;
        // Both objects are created before the try block, so the getters and toString still return
        // non-null objects if a put fails partway.
        attributes = new JSONObject();
        properties = new JSONObject();
        try{
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("data_version", RumEventQueue.getRumVersion());
            attributes.put("event", eventName);
            attributes.put("rum_id", DeviceUtils.getAndroidId(activity));
            // Prefer the app live time; fall back to the wall clock as a string
            long ts = SystemUtil.getAppLiveTime();
            Log.e(LOG_TAG, "rum ts :"+ ts);
            attributes.put("ts", ts > 0 ? ts : ""+ System.currentTimeMillis());
            attributes.put("session_id", ContextUtils.getSessionId());
            // uid is null when no user is current; JSONObject.put with a null value removes the
            // key, so "user_id" is then absent.
            attributes.put("user_id", uid);

            properties.put("app_version", appVersion);
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());

            String carrier = NetworkChangeReceiver.getCarrierName(activity);
            int netWorkState = SystemUtil.getNetworkState(activity);
            int mobileNetworkState = 5;
            // The carrier is recorded only when getNetworkState returns 5, the value this code
            // names mobile, and the carrier name is non-empty.
            if (netWorkState == mobileNetworkState && !TextUtils.isEmpty(carrier)) {
                properties.put("carrier", carrier);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void trace() {
        LogUtil.d(LOG_TAG, "RUM Trace event: "+ this.eventName + " attributes = "+ attributes.toString() + " properties = "+ properties.toString());
        ObterexRum.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        String rumInfo = "";
        try {
            // This put writes into attributes itself, so after the first call getAttributes also
            // carries a "properties" key.
            attributes.put("properties", properties);
            rumInfo = attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rumInfo;
    }
}
