/*
 * Collects device and app identifiers in a singleton that is created on first use, and hands them
 * out as one JSON object and two attribute maps. toJSON and both map getters build their result on
 * the first call and then return that same cached instance. The maps refresh their user- and
 * game-dependent entries on each later call. Null device values are written as empty strings.
 */
package com.dravorio.sdk.utils;

import android.content.Context;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PZAppData {

    private JSONObject appData = null;
    private String gaid;
    private String imei;
    private String androidId;
    private String deviceType;
    private String os;
    private String osVersion;
    private String timeZone;
    private String deviceLang;
    private String deviceId;
    private String appVersion;
    private String sdkVersion;

    private static volatile PZAppData instance;
    /**
     * Double-checked locking on the volatile field. The first call needs PZPlatform's getActivity
     * to return a usable Context, because the constructor reads every device value through it.
     */
    public static PZAppData getInstance() {
        if (instance == null) {
            synchronized (PZAppData.class) {
                if (instance == null) {
                    instance = new PZAppData(PZPlatform.getInstance().getActivity());
                }
            }
        }
        return instance;
    }

    private PZAppData(Context context) {
        gaid = PZDevice.getGooglePlayAdId(context);
        imei = PZDevice.getAndroidIMEI(context);
        androidId = PZDevice.getAndroidId(context);
        deviceType = PZDevice.getDeviceName();
        os = PZDevice.getOsName();
        osVersion = PZDevice.getOsVersion();
        timeZone = PZDevice.getCurrentTimeZone();
        deviceLang = PZDevice.getLanguage(Locale.getDefault());
        deviceId = PZDevice.getDeviceInstallId(context);
        appVersion = PZUtils.getAppVersionName(context);
        sdkVersion = PZPlatform.getInstance().getSDKVersion();
    }

    /**
     * The object is cached after the first call, so callers share, and can change, the same
     * JSONObject. The os key is fixed to "android" rather than taken from the os field, and idfa
     * and idfv are always empty. A JSONException stops the filling but still returns the partly
     * built object.
     */
    public JSONObject toJSON() {
        if (this.appData != null) return this.appData;
        this.appData = new JSONObject();
        try {
            this.appData.put("gaid", gaid == null ? "" : gaid);
            this.appData.put("imei", imei == null ? "" : imei);
            this.appData.put("android_id", androidId == null ? "" : androidId);
            this.appData.put("idfa", "");
            this.appData.put("idfv", "");
            this.appData.put("device_type", deviceType == null ? "" : deviceType);
            this.appData.put("os", "android");
            this.appData.put("os_version", osVersion == null ? "" : osVersion);
            this.appData.put("time_zone", timeZone == null ? "" : timeZone);
            this.appData.put("device_lang", deviceLang == null ? "" : deviceLang);
            this.appData.put("device_id", deviceId == null ? "" : deviceId);
            this.appData.put("app_version", appVersion == null ? "" : appVersion);
            this.appData.put("sdk_version", sdkVersion == null ? "" : sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.appData;
    }

    private Map<String, Object> rumAttrs = null;
    private Map<String, Object> kpiAttrs = null;

    /**
     * The first call stores app_id and sdk_version, which keep the values read then. client_uuid
     * and fpid are read again on every call and written into the same returned map, so a change of
     * offline user shows up there.
     */
    public Map<String, Object> getRUMAttrs() {
        if (this.rumAttrs != null) {
            this.rumAttrs.put("client_uuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
            this.rumAttrs.put("fpid", PZAccount.getInstance().getOfflineUser().getUserId());
            return this.rumAttrs;
        }
        this.rumAttrs = new HashMap<>();
        this.rumAttrs.put("app_id", PZPlatform.getInstance().getConfig().getGameId());
        this.rumAttrs.put("sdk_version", PZPlatform.getInstance().getSDKVersion());
        this.rumAttrs.put("client_uuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
        this.rumAttrs.put("fpid", PZAccount.getInstance().getOfflineUser().getUserId());
        return this.rumAttrs;
    }

    /**
     * On the first call fpid_create_ts is an empty string. Later calls set it to the offline
     * user's timestamp and also refresh game_version, res_version and lang. All other entries,
     * including app_install_ts, keep their first values.
     */
    public Map<String, Object> getKPIAttrs() {
        if (this.kpiAttrs != null)  {
            this.kpiAttrs.put("game_version", PZPlatform.getInstance().getGameInfo().getGameVersion());
            this.kpiAttrs.put("res_version", PZPlatform.getInstance().getGameInfo().getResVersion());
            this.kpiAttrs.put("lang", PZPlatform.getInstance().getGameInfo().getGameLanguage());
            this.kpiAttrs.put("fpid_create_ts", PZPlatform.getInstance().getOfflineUser().getUserIdCreateTs());
            return this.kpiAttrs;
        }
        this.kpiAttrs = new HashMap<>();
        this.kpiAttrs.put("os", "android");
        this.kpiAttrs.put("os_version", osVersion == null ? "" : osVersion);
        this.kpiAttrs.put("county", PZDevice.getCountryCode(Locale.getDefault()));
        this.kpiAttrs.put("device_lang", deviceLang == null ? "" : deviceLang);
        this.kpiAttrs.put("device_type", deviceType == null ? "" : deviceType);
        this.kpiAttrs.put("pkg_channel", PZChannelConfig.getInstance().getPackageChannel());
        this.kpiAttrs.put("lang", PZPlatform.getInstance().getGameInfo().getGameLanguage());
        this.kpiAttrs.put("idfa", "");
        this.kpiAttrs.put("idfv", "");
        this.kpiAttrs.put("gaid", gaid == null ? "" : gaid);
        this.kpiAttrs.put("android_id", androidId == null ? "" : androidId);
        this.kpiAttrs.put("imei", imei == null ? "" : imei);
        this.kpiAttrs.put("time_zone", timeZone == null ? "" : timeZone);
        this.kpiAttrs.put("app_install_ts", getInstallTime(PZPlatform.getInstance().getActivity()));
        this.kpiAttrs.put("fpid_create_ts", "");
        this.kpiAttrs.put("game_version", PZPlatform.getInstance().getGameInfo().getGameVersion());
        this.kpiAttrs.put("res_version", PZPlatform.getInstance().getGameInfo().getResVersion());
        return this.kpiAttrs;
    }

    /**
     * A stored 0 means no value yet. In that case the call records the current time under
     * "install_time" in the "pz_rum" preferences, and later calls return that stored value.
     */
    private long getInstallTime(Context context) {
        long installTime = context.getSharedPreferences("pz_rum", Context.MODE_PRIVATE)
                .getLong("install_time", 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            context.getSharedPreferences("pz_rum", Context.MODE_PRIVATE)
                    .edit().putLong("install_time", installTime).apply();
        }
        return installTime;
    }

}
