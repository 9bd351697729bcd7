/*
 * Loads the SDK's JSON configuration from the local preference cache, a bundled encrypted preset,
 * or the remote config endpoint, and keeps the latest result in a static field. Both loadConfig
 * overloads first compute an MD5 cache key from the game id, environment, config version and game
 * version. When a backup endpoint is configured, they then block on the class monitor while a
 * worker thread pings the main endpoint host and switches to the backup if it does not answer. The
 * cached copy is used only when its stored key matches. On that path the one-argument overload
 * also refreshes from the server, so its listener can be called twice. loadRemoteConfig stores
 * each successful response under the key set by the preceding loadConfig call, and falls back to
 * the cache on network errors.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {
    private static final String KEY_CONFIG = "config_set";

    private static final String KEY_CONFIG_META_ID = "config_meta_id";

    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();

    /**
     * MD5 cache key that each loadConfig call sets; loadRemoteConfig saves it beside the fetched
     * config, so loadConfig must run before any remote load.
     */
    private static String configMetaID = null;

    /**
     * Last loaded config; null until a load succeeds, then replaced by every later cache, preset
     * or server load.
     */
    private static JSONObject configSet;


    public interface OnLoadConfigListener {
        void onError(ObterexError error);

        void onSuccess(JSONObject config);
    }

    /**
     * Reports the cached config when its key matches and then still asks the server for a fresh
     * copy, so onSuccess can fire once from the cache and again from the response. A key mismatch,
     * a missing cache or an unparsable cache runs only the remote path.
     */
    public synchronized static void loadConfig(OnLoadConfigListener listener) {
        try {

            String localConfigMetaID = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            // A change in any of game id, environment, config version or game version gives a new
            // key and so makes the cached config unusable.
            configMetaID = getConfigMetaID(
                    ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));

            String configEndpointBackup = RuntimeConstantsUtils.getConfigEndpointBackup();
            if (!TextUtils.isEmpty(configEndpointBackup)) {
                String[] host = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).split("/");
                if (host.length > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the caller's thread; the switch to the backup endpoint is
                            // kept in RuntimeConstantsUtils, which loadRemoteConfig reads when it
                            // picks the URL.
                            boolean isReachable = SystemUtil.ping(host[2]);
                            if (!isReachable) {
                                //使用备用链接
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            // This thread can enter here only after the caller has released the
                            // monitor inside wait(), so the notify cannot arrive before the wait
                            // starts.
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }

                        }
                    }).start();
                    try {
                        // Legal only because the enclosing method is synchronized on
                        // ConfigUtils.class; wait releases that lock so the ping thread can
                        // notify, and the caller resumes after the reachability check.
                        ConfigUtils.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }


            // The cache is used only when both stored values exist and the stored key equals the
            // freshly computed one.
            if (configMetaID == null || localConfigMetaID == null || localConfig == null || !configMetaID
                    .equals(localConfigMetaID)) {
                loadRemoteConfig(listener);
                return;
            }
            configSet = new JSONObject(localConfig);
            SystemUtil.saveApkOpenTime(System.currentTimeMillis());
            // The listener hears the cached config first; the server refresh after the try block
            // may call it again.
            listener.onSuccess(configSet);
            LogUtil.d(LOG_TAG, "load config from cache success");
        } catch (JSONException e) {
            e.printStackTrace();
            // A cached string that is not valid JSON leads to a single remote load, without the
            // extra refresh call.
            loadRemoteConfig(listener);
            return;
        }
        //更新config
        loadRemoteConfig(listener);
    }

    /**
     * 支持预配置
     *
     * @param listener
     */
    public synchronized static void loadConfig(String preConfig, OnLoadConfigListener listener) {
        // Unlike the one-argument overload, this never contacts the server. It reports either the
        // cached config, tagged sdk_inited true, or the preset decrypted with the game key, tagged
        // sdk_inited false. Any failure, decryption included, is mapped to FailedToParseConfig.
        try {

            String localConfigMetaID = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            configMetaID = getConfigMetaID(
                    ContextUtils.getGameId(),
                    RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(),
                    DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));

            String configEndpointBackup = RuntimeConstantsUtils.getConfigEndpointBackup();
            if (!TextUtils.isEmpty(configEndpointBackup)) {
                String[] host = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).split("/");
                if (host.length > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isReachable = SystemUtil.ping(host[2]);
                            if (!isReachable) {
                                //使用备用链接
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }

                        }
                    }).start();
                    try {
                        ConfigUtils.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }


            if (configMetaID == null || localConfigMetaID == null || localConfig == null || !configMetaID
                    .equals(localConfigMetaID)) {
                //读取预置的网络配置
                String decryptedConfig = DeviceUtils.decryptAES(preConfig, ContextUtils.getGameKey());
                // The decrypted preset replaces configSet but is not written to the cache here.
                ConfigUtils.configSet = new JSONObject(decryptedConfig);
                ConfigUtils.configSet.put("sdk_inited", false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(ConfigUtils.configSet);
                LogUtil.d(LOG_TAG, "load pro config from success");
            } else {
                ConfigUtils.configSet = new JSONObject(localConfig);
                ConfigUtils.configSet.put("sdk_inited", true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.d(LOG_TAG, "load config from cache success");
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(ObterexError.FailedToParseConfig);
        }
    }

    private static String getConfigMetaID(String gameId, String environment, String configVersion,
                                          String gameVersion) {
        // For example game "12", environment "prod", config "4.0" and game version "1.0" give
        // "12-prod-4.0-1.0", whose MD5 is the key; a null part is formatted as "null".
        String metaID = String.format("%s-%s-%s-%s", gameId, environment, configVersion, gameVersion);
        return DeviceUtils.md5(metaID);
    }

    /**
     * Posts the game and device parameters to the main or backup config endpoint and reports the
     * outcome asynchronously through the listener.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {

        Activity currentActivity = ContextUtils.getCurrentActivity();
        // Read once here so the response handler decides about encryption by the version that was
        // actually requested.
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("version", configVersion);
        parameters.put("environment", RuntimeConstantsUtils.getEnvironment());
        parameters.put("game_version", DeviceUtils.getGameVersionName(currentActivity));
        parameters.put("android_id", DeviceUtils.getAndroidId(currentActivity));
        LogUtil.d(LOG_TAG, "Request for game config, parameters: " + parameters.toString());

        //选择主链接或备用链接
        String configUrl;
        // The flag is set by the ping thread in loadConfig when the main host did not answer.
        if (RuntimeConstantsUtils.isUseBackup()) {
            configUrl = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            configUrl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }

        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, configUrl,
                parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any status other than 1 is treated as a rejected request, not as a parse
                    // failure.
                    if (response.getInt("status") == 1) {
                        // Only config versions 4.0 and 3.0 carry an encrypted config_set string
                        // plus a server timestamp. Other versions get config_set as a plain JSON
                        // object, and the open time is left untouched.
                        if ("4.0".equals(configVersion) || "3.0".equals(configVersion)) {

                            String cipher = response.getString("config_set");
                            LogUtil.d(ConfigUtils.LOG_TAG, "cipher:" + cipher);
                            //4.0/3.0加密，保存apk时间

                            long ts = response.getLong("ts");
                            // A missing ts makes getLong throw, which ends in FailedToParseConfig;
                            // a zero or negative ts is replaced by the device clock.
                            if (ts <= 0) {
                                ts = System.currentTimeMillis();
                            }
                            SystemUtil.saveApkOpenTime(ts);
                            String decryptedConfig = DeviceUtils.decryptAES(cipher, ContextUtils.getGameKey());
                            LogUtil.d(ConfigUtils.LOG_TAG, "config response" + decryptedConfig);
                            ConfigUtils.configSet = new JSONObject(decryptedConfig);
                        } else {
                            //没有加密，不保存apk时间
                            ConfigUtils.configSet = response.getJSONObject("config_set");
                        }
                        // Cached in decrypted form, so later cache reads need no game key.
                        LocalStorageUtils.save(KEY_CONFIG, ConfigUtils.configSet.toString());
                        // Saving the key together with the config is what lets the next loadConfig
                        // accept this cached copy.
                        LocalStorageUtils.save(KEY_CONFIG_META_ID, configMetaID);
                        listener.onSuccess(ConfigUtils.configSet);
                    } else {
                        Log.e(LOG_TAG, "Invalid configuration response: " + response);
                        listener.onError(ObterexError.InvalidConfigRequestData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(ObterexError.FailedToParseConfig);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "load config error:" + error.getMessage());
                // On a network failure the last cached config is reported as a success even if its
                // key no longer matches.
                String localConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
                if (localConfig != null) {
                    try {
                        ConfigUtils.configSet = new JSONObject(localConfig);
                        listener.onSuccess(ConfigUtils.configSet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A corrupt cache here is reported as a connection failure, not a parse
                        // failure.
                        listener.onError(ObterexError.FailedToConnectToConfigServer);
                    }
                } else {
                    Log.e(LOG_TAG,
                            "Can neither load config from server nor load config from local cache");
                    listener.onError(ObterexError.FailedToConnectToConfigServer);
                }
            }

        });

        // The signature covers the same parameter map that is sent in the request body.
        request.setAuth(makeSignature(parameters));
        NetworkUtils.add(request);
    }

    /**
     * Returns the shared instance itself, and null before any load has succeeded.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Sorts the keys alphabetically, joins their values each followed by '#', appends the game key
     * and hashes the result; the key names are not part of the hashed text. For example {version:
     * "4.0", game_id: "12"} hashes "12#4.0#" plus the game key and yields "FP 12:" followed by the
     * MD5.
     */
    public static String makeSignature(Map<String, String> parameters) {
        String signature = "";
        SortedSet<String> sortedSet = new TreeSet<String>(parameters.keySet());
        for (String key : sortedSet) {
            signature += parameters.get(key) + "#";
        }
        signature += ContextUtils.getGameKey();
        return "FP " + ContextUtils.getGameId() + ":" + DeviceUtils.md5(signature);
    }


}
