/*
 * Singleton module that loads a set of caffeine helpers, drives them, and picks a server URL from
 * its config. initialize reads the "adapters" array and resolves each name to a helper class by
 * reflection. It initializes each helper with the config object of the same name and keeps it in a
 * map keyed by lower-case name, then chooses the primary or backup server URL. onStart and
 * onUserLogin forward to every registered helper, and getRegisterUrl returns the chosen URL, which
 * stays null until initialize reaches that step.
 */
package com.obterex.sdk.caffeine;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.LogUtil;
import com.dravorio.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexCaffeine extends BaseModule {
    private static final String LOG_TAG = ObterexCaffeine.class.getSimpleName();

    private final static ObterexCaffeine instance = new ObterexCaffeine();
    /**
     * Filled only by initialize; helpers registered before a later failure in initialize stay in
     * the map.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();
    private String registerUrl;

    public static ObterexCaffeine getInstance() {
        return instance;
    }

    private ObterexCaffeine() {
        // Empty constructor
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            // Any exception, such as a missing adapter config object or an unknown helper class,
            // is caught below, so moduleInitialized is not set while earlier helpers remain
            // registered.
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i = 0; i < helpers.length(); i++) {
                // Names are lower-cased before their config is looked up, so the matching config
                // keys must be lower-case as well.
                String helperName = helpers.getString(i).toLowerCase();
                JSONObject helperConfig = config.getJSONObject(helperName);
                BaseCaffeineHelper helperInstance = getHelper(helperName);
                helperInstance.initialize(helperConfig);
                caffeineHelpers.put(helperName, helperInstance);
            }

            LogUtil.d(LOG_TAG, "Enabled helpers: " + caffeineHelpers.keySet());
            registerUrl = config.getString("caffeine_server_url");
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                if (!RuntimeConstantsUtils.isUseBackup()) {
                    String[] host = registerUrl.split("/");
                    if (host.length > 2) {
                        boolean isReachable = SystemUtil.ping(host[2]);
                        if (!isReachable) {
                            if (config.has("caffeine_server_url_backup")) {
                                registerUrl = config.getString("caffeine_server_url_backup");
                            }
                        }
                    }
                } else {
                    registerUrl = config.getString("caffeine_server_url_backup");
                }

            }
            this.moduleConfig = config;
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Caffeine module initialize failed");
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    private BaseCaffeineHelper getHelper(String helperName) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // For example, "foo" maps to com.obterex.sdk.caffeine.foo.ObterexFooHelper, obtained
        // through its static getInstance. An empty name throws at charAt.
        String className =
                String.format("com.obterex.sdk.caffeine.%s.Obterex%c%sHelper",
                        helperName, Character.toUpperCase(helperName.charAt(0)),
                        helperName.substring(1));
        return (BaseCaffeineHelper) ReflectionUtils
                .invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        // Helpers are called in HashMap iteration order, not in the order of the adapters array;
        // onUserLogin below follows the same order.
        for (String key : caffeineHelpers.keySet()) {
            BaseCaffeineHelper caffeineHelper = caffeineHelpers.get(key);
            caffeineHelper.onStart();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : caffeineHelpers.keySet()) {
            BaseCaffeineHelper caffeineHelper = caffeineHelpers.get(key);
            caffeineHelper.onUserLogin(uid);
        }
    }

    public String getRegisterUrl() {
        return registerUrl;
    }
}
