/*
 * Sets up social-login helpers from config and sends login, logout and lifecycle calls to them.
 * initialize reads the "adapters" name list, loads each helper's singleton by reflection from a
 * name built by convention, initializes it with its own config section, and stores it in a map
 * keyed by the lowercased name. The login, logout and logged-in calls look up a helper by the
 * "social_type" value in a Bundle. Lifecycle and user-login events go to every helper in the map.
 */
package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.LogUtil;
import com.dravorio.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexSocial extends BaseModule {

    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    /**
     * Eagerly created singleton; all callers share its helper map.
     */
    private static final ObterexSocial instance = new ObterexSocial();

    public static ObterexSocial getInstance() {
        return instance;
    }

    /**
     * Holds only helpers whose load and initialize both succeeded, keyed by lowercase name.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    @Override
    public void initialize(JSONObject config) throws Exception {
        List<String> typeList = new ArrayList<String>();
        // getJSONArray throws if "adapters" is missing, so initialize fails before anything is
        // marked initialized.
        JSONArray helpers = config.getJSONArray("adapters");
        for (int i = 0; i < helpers.length(); i++) {
            String helperName = helpers.getString(i).toLowerCase();
            typeList.add(helperName);
            // This lookup sits outside the try, so a missing section for a listed name throws
            // JSONException and ends the whole initialize, leaving moduleInitialized false.
            JSONObject helperConfig = config.getJSONObject(helperName);
            try {
                BaseSocialHelper helperInstance = getHelper(helperName);
                helperInstance.initialize(helperConfig);
                // The helper is stored only after its initialize returns; other exceptions from it
                // propagate out of this method, since only the four reflection exceptions are
                // caught.
                socialHelpers.put(helperName, helperInstance);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, helperName + " module init fail，check config again - ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("LOG_TAG", helperName + " module init fail，check config again - NoSuchMethodException");
            } catch (IllegalAccessException e) {
                Log.e("LOG_TAG", helperName + " module init fail，check config again - IllegalAccessException");
            } catch (InvocationTargetException e) {
                Log.e("LOG_TAG", helperName + " module init fail，check config again - InvocationTargetException");
            }

        }
        // typeList holds every listed name, including those that failed to load, so it can differ
        // from the map's keys.
        if (typeList.size() > 0) {
            ObterexSdk.setTypeList(typeList);
        }
        LogUtil.d(LOG_TAG, "Enabled helpers: " + socialHelpers.keySet());
        moduleConfig = config;
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // All three checks must hold: the module initialized, the name present in the map, and the
        // helper reporting itself initialized.
        return isModuleInitialized()
                && socialHelpers.containsKey(helperName)
                && socialHelpers.get(helperName).isHelperInitialized();
    }

    public void login(Bundle params, ObterexCallback callback) {
        // Precondition: params must contain "social_type" naming a helper in the map; the value is
        // lowercased, so "Google" and "google" match.
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.login(callback);
    }

    public void logout(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.logout();
    }

    public boolean isUserLoggedIn(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        return helper.isUserLoggedIn();
    }

    // Resolves e.g. "google" to com.obterex.sdk.social.google.ObterexGoogleHelper
    private BaseSocialHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase();
        // The first letter is uppercased and the rest kept, so "abc" becomes
        // com.obterex.sdk.social.abc.ObterexAbcHelper.
        String className = String.format("com.obterex.sdk.social.%s.Obterex%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // Calls the class's static getInstance with no arguments, so each helper class must offer
        // one that returns a BaseSocialHelper.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }


    @Override
    public void onResume() {
        // The helpers come from a HashMap, so the order in which they receive each forwarded call
        // is not fixed.
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        Log.e(LOG_TAG, "social onUserLogin: "+ uid);
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onUserLogin(uid);
        }
    }
}
