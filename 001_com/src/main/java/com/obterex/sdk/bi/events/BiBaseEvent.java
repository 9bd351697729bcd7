/*
 * Builds one analytics event as two JSON objects when it is constructed, then either stores it
 * locally or passes it on for sending. The constructor fills attributes with identity fields:
 * event name, app tag, data version, timestamp, session id and user id. It fills properties with
 * device, user, version, locale, install-time and resource fields. It reads the current activity
 * and user from ContextUtils and falls back to locally stored values where the user lacks them.
 * trace picks between the local database and ObterexBi, and toString nests properties inside
 * attributes to produce the single JSON string that gets stored.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartException;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BiBaseEvent {
    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();
    /**
     * Copy of the timestamp written to attributes under "ts"; trace stores it as the database
     * row's timestamp. It stays 0 if the JSON block throws before reaching that point.
     */
    private long mts = 0;

    protected JSONObject attributes;
    protected JSONObject properties;
    protected String eventName;
    protected EventTag eventTag;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // A session_end event is refused with UnRunSessionStartException unless ObterexBi reports
        // a started session, and this check runs before any JSON is built.
        if ("session_end".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            throw new UnRunSessionStartException();
        }
        Activity currentActivity = ContextUtils.getCurrentActivity();
        UserInfo currentUser = ContextUtils.getCurrentUser();

        // With no current user, every user-derived value stays null, so later checks either fall
        // back to stored values or leave the key out.
        String userId = currentUser == null ? null : currentUser.getUid();
        String serverId = currentUser == null ? null : currentUser.getGameServerId();
        String level = currentUser == null ? null : currentUser.getLevel();
        String vipLevel = currentUser == null ? null : currentUser.getVipLevel();
        String gameUserId = currentUser == null ? null : currentUser.getGameUserId();
        String userIdCreateTs = currentUser == null ? null : currentUser.getUidCreateTs();

        String gameVersion = DeviceUtils.getGameVersionName(currentActivity);
        int gameVersionCode = DeviceUtils.getGameVersionCode(currentActivity);
        // For example, version name "1.4" and version code 27 give "1.4.27".
        String gameVersionDetail = gameVersion + "." + gameVersionCode;

        attributes = new JSONObject();
        properties = new JSONObject();

        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());
            // The app live time is preferred; a result of 0 or below is replaced by wall-clock
            // milliseconds, and the value is written as a string.
            long ts = SystemUtil.getAppLiveTime();
            Log.e(LOG_TAG, "bi ts :" + ts);
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            attributes.put("ts", String.valueOf(ts));
            /*To record the mts*/
            mts = ts;
            attributes.put("session_id", ContextUtils.getSessionId());
            // user_id is left out for both a null and an empty uid.
            if (!TextUtils.isEmpty(userId))
                attributes.put("user_id", userId);
            properties.put("android_id", DeviceUtils.getAndroidId(currentActivity));
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("data_from", "android_phone");

            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }
            // For server id, level and VIP level, the current user's value wins when it is
            // non-null. Otherwise the value saved under the matching CONTEXT_UTILS_RECENTLY_ key
            // is used, and the key is omitted if neither exists. An empty string from the user is
            // still written.
            if (serverId != null) {
                properties.put("gameserver_id", serverId);
            } else {
                String recentlyId = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (recentlyId != null) {
                    properties.put("gameserver_id", recentlyId);
                }
            }
            if (level != null) {
                properties.put("level", level);
            } else {
                String recentlyLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentlyLevel != null) {
                    properties.put("level", recentlyLevel);
                }
            }
            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentlyVipLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (recentlyVipLevel != null) {
                    properties.put("vip_level", recentlyVipLevel);
                }
            }
            properties.put("app_version", gameVersionDetail);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            // A game language code set on ObterexSdk overrides the runtime default language code.
            if (ObterexSdk.gameLanguageCode != null)
                properties.put("lang", ObterexSdk.gameLanguageCode);
            else
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            // Put even when null; org.json removes the key for a null value, so game_user_id is
            // absent when there is no user.
            properties.put("game_user_id", gameUserId);
            properties.put("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));

            /*To record the created_ts*/
            long appInstallTs = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
            // The saved created_ts record supplies install_ts only when its fpid equals the
            // current uid; otherwise the first-install time is used, or current time if that is
            // not positive. A saved record lacking fpid or created_ts makes getString throw, which
            // skips every later property.
            String createdTsJson = LocalStorageUtils.retrieve("created_ts", "");
            if (!TextUtils.isEmpty(createdTsJson)) {
                JSONObject jsonObj = new JSONObject(createdTsJson);
                if (userId != null && userId.equals(jsonObj.getString("fpid"))) {
                    // This replaces the user's own uid create time, so the new_user trace below
                    // reports the stored value instead.
                    userIdCreateTs = jsonObj.getString("created_ts");
                    Log.e(LOG_TAG, "userIdCreateTs:" + userIdCreateTs);
                    properties.put("fpid_create_ts", userIdCreateTs);
                    properties.put("install_ts", userIdCreateTs);
                } else {
                    appInstallTs = appInstallTs > 0 ? appInstallTs : System.currentTimeMillis();
                    properties.put("install_ts", String.valueOf(appInstallTs));
                }
            } else {
                appInstallTs = appInstallTs > 0 ? appInstallTs : System.currentTimeMillis();
                properties.put("install_ts", String.valueOf(appInstallTs));
            }


            String timeZoneId = DeviceUtils.getCurrentTimeZone();
            if (timeZoneId != null) {
                properties.put("time_zone", timeZoneId);
            }

            /*get adjust id from the Adjust helper via reflection*/
            String adjustId = null;
            try {
                // The helper is loaded by class name so events still build without that module;
                // each listed reflective failure is only logged and adid is then omitted.
                Class<?> adjustHelperClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object obj = adjustHelperClass.newInstance();
                Method getAdjustIdMethod = adjustHelperClass.getMethod("getAdjustId");
                adjustId = (String) getAdjustIdMethod.invoke(obj);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "ADJUST module not support(ClassNotFoundException)");
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "ADJUST module not support(NoSuchMethodException)");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "ADJUST module not support(IllegalAccessException)");
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InvocationTargetException)");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InstantiationException)");
            }
            if (adjustId != null)
                properties.put("adid", adjustId);

            String memory = DeviceUtils.getSystemAvailableMemorySize();
            if (memory != null)
                properties.put("available_memory", memory);

            // CPU rate is sampled only below API 24, and a reading of exactly 0 is not written.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                float cpuRate = DeviceUtils.getProcessCpuRate();
                if (cpuRate != 0)
                    properties.put("cpu_rate", cpuRate);
            }
            properties.put("os_sdk_number", Build.VERSION.SDK_INT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSONException above; new_user events are also sent as a RUM trace
        // carrying the uid and its creation time.
        if (eventName.equals("new_user")) {
            HashMap<String, Object> newUserProperties = new HashMap<>();
            newUserProperties.put("created_ts", userIdCreateTs);
            newUserProperties.put("fpid", userId);
            new RumTraceNormalEvent(eventName, newUserProperties).trace();
        }
    }


    /**
     * In offline mode the event goes to the local DB when the network is down or no user uid is
     * known. In every other case it goes to ObterexBi.
     */
    public void trace() {

        LogUtil.d(LOG_TAG, "BI Trace event: " + eventName + ", attributes = "
                + attributes + ", properties = " + properties);
        UserInfo currentUser = ContextUtils.getCurrentUser();
        if (ContextUtils.isOffLineMode() && (!SystemUtil.isNetWorkAvailable
                || currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
            LogUtil.d(LOG_TAG, "DB Trace event: " + eventName + ", attributes = " + attributes
                    + ", properties = " + properties);
            // The stored row holds the full JSON from toString, the constructor timestamp in mts,
            // the tag suffix and, when a user exists, its uid.
            BiBean biBean = new BiBean();
            biBean.setBiJson(toString());
            biBean.setTimeStamp(mts);
            biBean.setTag(getEventTag().getTagSuffix());
            if (currentUser != null) {
                biBean.setFpid(currentUser == null ? null : currentUser.getUid());
            }
            ObterexDBInstance.getInstance().addBiBean(biBean);
        } else {
            // The event object itself is handed over here, not its serialized string.
            ObterexBi.getInstance().traceEvent(this);
        }
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    /**
     * Each call puts properties under the "properties" key of attributes, so getAttributes returns
     * that nested entry from then on; repeated calls just replace it. Returns an empty string if
     * the put fails.
     */
    public String toString() {
        String jsonString = "";
        try {
            attributes.put("properties", properties);
            jsonString = attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
}
