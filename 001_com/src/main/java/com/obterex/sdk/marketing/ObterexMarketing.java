/*
 * Marketing module that loads a configured list of helper classes by reflection and passes module
 * events on to them. initialize reads the helper names, gets and initializes each helper, and
 * stores it in a map by lowercase name. The lifecycle, user, referrer and network overrides then
 * call the same method on every stored helper. Only helpers that initialized before any failure
 * are stored.
 */
package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.LogUtil;
import com.dravorio.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexMarketing extends BaseModule {

    private static final String LOG_TAG = ObterexMarketing.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final ObterexMarketing instance = new ObterexMarketing();
    /**
     * Keyed by lowercase helper name, so a name listed twice ends as one entry; iteration order is
     * not fixed.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();

    private ObterexMarketing() {
    }

    public static ObterexMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Any exception ends the loop and is logged, not rethrown. Helpers already stored stay,
        // but moduleConfig and moduleInitialized are left as they were.
        try {
            //遍历可用模块
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i = 0; i < helpers.length(); i++) {
                // For {"adapters":["Bar"],"bar":{...}}, "Bar" becomes key "bar" and its settings
                // come from the "bar" object; getJSONObject throws if that object is missing.
                String helperName = helpers.getString(i).toLowerCase();
                JSONObject helperConfig = config.getJSONObject(helperName);
                //反射获取MarketingHelper实例
                BaseMarketingHelper helperInstance = getHelper(helperName);
                // Initialized before it is stored, so a helper whose initialize throws never
                // enters the map.
                helperInstance.initialize(helperConfig);
                marketingHelpers.put(helperName, helperInstance);
            }
            LogUtil.d(LOG_TAG, "Enabled helpers: " + marketingHelpers.keySet());
            // Reached only when every listed helper loaded and initialized.
            this.moduleConfig = config;
            this.moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Marketing Module initialize failed");
        }

    }

    //反射MarketingHelper类
    private BaseMarketingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // "foo" becomes com.obterex.sdk.marketing.foo.ObterexFooHelper, and its static
        // getInstance() is called. An empty name throws from charAt(0), which initialize catches.
        String lowerCaseName = helperName.toLowerCase();
        String className = String.format("com.obterex.sdk.marketing.%s.Obterex%c%sHelper", lowerCaseName,
                Character.toUpperCase(lowerCaseName.charAt(0)), lowerCaseName.substring(1));
        // The result is cast; a class that is not a BaseMarketingHelper raises ClassCastException,
        // which initialize catches like the reflection errors.
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }


    @Override
    public void onStart() {
        // Each forwarding loop looks up every key and calls that helper; an exception from one
        // helper stops the loop and is not caught here.
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onUserLogin(uid);
        }
    }


    @Override
    public void onNewUser(String uid) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onNewUser(uid);
        }
    }


    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        Log.e("network_change", "onNetWorkConnect-market");
        for (String key : marketingHelpers.keySet()) {
            BaseMarketingHelper marketingHelper = marketingHelpers.get(key);
            marketingHelper.netWorkConnection(isConnect);
        }
    }
}
