/*
 * Static entry point that loads a configuration document, creates module objects by reflection
 * from the module names it lists, and forwards app, user, payment and network events to them.
 * install records its inputs, sets up the shared context and loads the configuration, from the
 * preConfig text when offline mode is set and the network is down, otherwise through ConfigUtils.
 * modulesInitFromConfig then starts modules at once or parks those needing a logged-in user until
 * logNewUser or logUserLogin. Lifecycle callbacks registered by onCreate, plus onActivityResult
 * and the referrer hook, go through runOrDelay, which queues work until one of the two install
 * flags is set. All state is static and shared by every caller.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.dravorio.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSdk implements Proguard {

    public enum ObterexLanguage {Arabic, Dutch, English, French, German, Indonesian, Italian, Japanese, Korean, Norwegian, Polish, Portuguese, Russian, SimplifiedChinese, Spanish, Swedish, Thai, TraditionalChinese, Turkish}

    private static final String SDK_NAME = "Obterex SDK for Android";
    private static final String SDK_VERSION = "3.1.9.3";

    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    /**
     * Holds module jobs that arrive before either install flag is set; runJobsInQueue drains it
     * when modulesInitFromConfig finishes.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Modules that have been initialized and receive forwarded events, keyed by the name as
     * written in the configuration's "modules" array.
     */
    private static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Configurations of modules that require a logged-in user. Entries are never removed here, so
     * every later onNewUser or onUserLogin builds those modules with getModuleByName and
     * initializes them again.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<String, JSONObject>();

    /**
     * Set only in modulesInitFromConfig; it and sdkProInstalled are set as opposites there.
     * isModuleEnabled and callApi look only at this flag, while runOrDelay accepts either.
     */
    private static boolean sdkInstalled = false;
    private static boolean sdkProInstalled = false;

    /**
     * Receiver and filter are created in onCreate; the receiver is unregistered when the launch
     * activity is destroyed.
     */
    private static NetWorkCallBackImp netWorkCallBack;
    private static IntentFilter intentFilter;

    /**
     * Both listeners are reset to null when the launch activity is destroyed, so they must be
     * registered again after a new onCreate.
     */
    public static OnReceivePushNotificationListener notificationListener = null;
    public static OnReceiveMarketingMessageListener marketingListener = null;
    /**
     * Set by setGameLanguage from SystemUtil.getLanguageCode; stays as returned, including null.
     */
    public static String gameLanguageCode = null;

    /**
     * True between start and stop of the launch activity only; the separate foreground flag in
     * ContextUtils follows resume and pause instead.
     */
    public static boolean isForeground = false;

    /**
     * Configuration text used only by the offline branch of install; set by installOffLine just
     * before it calls install.
     */
    private static String preConfig = null;

    /**
     * Stays null unless setExtraPermission ran on API 23 or higher with a target SDK of 23 or
     * higher.
     */
    private static ArrayList<String> extraPermission = null;

    private static List<String> socialTypeList = new ArrayList<>();


    /**
     * Init the Obterex Android Sdk
     *
     * @param activity ,the context Activity
     * @param gameId   ,your game ID
     * @param gameKey  ,your game Key
     * @param settings ,the SDK settings
     * @param preConfig the configuration data.
     */
    @Deprecated
    public static void installOffLine(final Activity activity, final String gameId, final String gameKey, final Map<String, String> settings, final OnInstallSdkListener listener, String preConfig) {
        // Must be set before install, because install reads isOffLineMode to pick between
        // preConfig and a normal configuration load.
        ContextUtils.setIsOffLineMode(true);
        ObterexSdk.preConfig = preConfig;
        install(activity, gameId, gameKey, settings, listener);
    }

    public static void installOffLine(final Activity activity, final String gameId, final String gameKey, final ObterexSettings settings, final OnInstallSdkListener listener, String preConfig) {
        ContextUtils.setIsOffLineMode(true);
        ObterexSdk.preConfig = preConfig;
        install(activity, gameId, gameKey, settings, listener);
    }

    @Deprecated
    public static void install(final Activity activity, final String gameId, final String gameKey, final OnInstallSdkListener listener) {
        // Delegates with an empty settings map, so RuntimeConstantsUtils.update receives no
        // entries.
        install(activity, gameId, gameKey, new HashMap<String, String>(), listener);
    }

    @Deprecated
    public static void install(final Activity activity, final String gameId, final String gameKey, final Map<String, String> settings, final OnInstallSdkListener listener) {
        // Checked first, so a null listener fails before any state is touched or any permission is
        // requested.
        if (null == listener) {
            throw new RuntimeException("exception:Funpluslistener is null");
        }

        // This JSON copy of the arguments is only written to the log file; a JSONException here is
        // printed and install carries on.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", activity.getLocalClassName());
            jsonObject.put("gameId", gameId);
            jsonObject.put("gameKey", gameKey);
            jsonObject.put("settings", new JSONObject(settings).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The permission request runs before the installed check, so a repeated install call still
        // asks again.
        if (extraPermission != null && extraPermission.size() > 0)
            PermissionUtil.requestPermission(activity, extraPermission);

        // A second call after a successful normal install returns here with no listener callback
        // at all.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }

        // Order: context first, then the log record, the runtime settings and the first-launch
        // marker, and only then the asynchronous configuration load that ends in
        // modulesInitFromConfig.
        ContextUtils.initialize(activity, gameId, gameKey);
        LogUtil.LogToFile(jsonObject.toString(), "install", LOG_TAG);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed();
        // Offline branch needs both offline mode and no network; with either condition false the
        // normal load below is used.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Log.e("network_change", "!!!NetworkUtils.isNetWorkAvailable");
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    // Defaults to the pro path. Only a readable "sdk_inited" value of true
                    // switches to a normal install: {"sdk_inited": true} gives proInstall false,
                    // while a missing key, false, or a value that is not a boolean keeps it true.
                    boolean proInstall = true;
                    if (config.has("sdk_inited")) {
                        try {
                            proInstall = !config.getBoolean("sdk_inited");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modulesInitFromConfig(config, listener, proInstall);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });
        } else {
            // Configuration loaded this way always takes the normal install path.
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    modulesInitFromConfig(config, listener, false);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * Same flow as the Map overload, but the log record uses settings.toJsonString and the network
     * test calls SystemUtil.isNetworkConnected().
     */
    public static void install(final Activity activity, final String gameId, final String gameKey, final ObterexSettings settings, final OnInstallSdkListener listener) {
        if (null == listener) {
            throw new RuntimeException("exception:Funpluslistener is null");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", activity.getLocalClassName());
            jsonObject.put("gameId", gameId);
            jsonObject.put("gameKey", gameKey);
            jsonObject.put("settings", settings.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (extraPermission != null && extraPermission.size() > 0)
            PermissionUtil.requestPermission(activity, extraPermission);

        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }

        ContextUtils.initialize(activity, gameId, gameKey);
        LogUtil.LogToFile(jsonObject.toString(), "install", LOG_TAG);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed();
        // Offline branch uses preConfig only when offline mode is set and isNetworkConnected()
        // returns false.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetworkConnected()) {
            Log.e("network_change", "!!!NetworkUtils.isNetWorkAvailable");
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    boolean proInstall = true;
                    if (config.has("sdk_inited")) {
                        try {
                            proInstall = !config.getBoolean("sdk_inited");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    modulesInitFromConfig(config, listener, proInstall);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });
        } else {
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    modulesInitFromConfig(config, listener, false);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * proInstall true means the pro path: sdkProInstalled is set and sdkInstalled stays false.
     */
    private static void modulesInitFromConfig(JSONObject config, OnInstallSdkListener listener, boolean proInstall) {
        // The configuration must hold a "modules" array of names and, for each name, an object
        // under that same key. For {"modules":["bi"],"bi":{...}} the loop builds one module. A
        // listed name with no object throws, jumps to the outer catch and reports SdkNotInstall,
        // while modules set up earlier in the loop stay in enabledModules.
        try {
            JSONArray moduleArray = config.getJSONArray("modules");
            for (int i = 0; i < moduleArray.length(); ++i) {
                String moduleName = moduleArray.getString(i);
                JSONObject moduleConfig = config.getJSONObject(moduleName);

                BaseModule moduleInstance = null;

                // Reflection failures are logged and the module is skipped; the loop continues
                // with the next name.
                try {
                    moduleInstance = getModuleByName(moduleName);
                } catch (ClassNotFoundException e) {
                    Log.e("DDOneSDK", moduleName + " module init fail，check config again - ClassNotFoundException");
                } catch (NoSuchMethodException e) {
                    Log.e("DDOneSDK", moduleName + " module init fail，check config again - NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    Log.e("DDOneSDK", moduleName + " module init fail，check config again - IllegalAccessException");
                } catch (InvocationTargetException e) {
                    Log.e("DDOneSDK", moduleName + " module init fail，check config again - InvocationTargetException");
                }

                if (moduleInstance != null) {
                    Log.e(LOG_TAG, moduleInstance.getModuleName() + "not null");

                    // Modules needing login are not created here; only their configuration is kept
                    // for onNewUser or onUserLogin.
                    if (!moduleInstance.isUserLoginRequired()) {
                        moduleInstance.initialize(moduleConfig);
                        enabledModules.put(moduleName, moduleInstance);
                    } else {
                        pendingModules.put(moduleName, moduleConfig);
                    }
                }
            }
            LogUtil.d(LOG_TAG, "Obterex SDK version: " + SDK_VERSION);
            LogUtil.d(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            LogUtil.d(LOG_TAG, "Pending modules: " + pendingModules.keySet());

            // On the pro path the listener hears success before queued jobs run; on the normal
            // path below, queued jobs run first. Either path then pushes the current network state
            // to the enabled modules.
            if (proInstall) {
                sdkProInstalled = true;
                sdkInstalled = false;
                listener.onSuccess();
                runJobsInQueue();
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            } else if (!isSdkInstalled()) {
                sdkProInstalled = false;
                sdkInstalled = true;
                runJobsInQueue();
                listener.onSuccess();
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "The configuration document is not in a well format.");
            e.printStackTrace();
            listener.onError(ObterexError.SdkNotInstall);
            Log.e(LOG_TAG, "The configuration error" + e.getMessage());
        }
    }

    /**
     * 设置游戏多语言
     *
     * @param language 游戏内的语言
     */
    public static void setGameLanguage(ObterexLanguage language) {

        LogUtil.d(LOG_TAG, "setGameLanguage language code = " + language);

        // The code comes from SystemUtil; the locale is changed below only when it is not null.
        gameLanguageCode = SystemUtil.getLanguageCode(language);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language", gameLanguageCode);
            LogUtil.LogToFile(jsonObject.toString(), "setGameLanguage", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != gameLanguageCode) {
            // Uses the activity last stored in ContextUtils by onCreate or onActivityResult.
            Resources res = ContextUtils.getCurrentActivity().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The two Chinese codes map to Locale constants because new Locale("zh_CN") would read
            // the whole string as a language. Other codes, such as "fr", go straight to new
            // Locale.
            if (gameLanguageCode.equals("zh_CN")) {
                conf.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (gameLanguageCode.equals("zh_TW")) {
                conf.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                conf.locale = new Locale(gameLanguageCode);
            }
            // Applies the new locale to this activity's Resources so later string lookups use it.
            res.updateConfiguration(conf, dm);
        }

    }

    public static void setConfigEndpointBackup(String endpointBackup) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("endpointBackup", endpointBackup);
            LogUtil.LogToFile(jsonObject.toString(), "setConfigEndpointBackup", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is only recorded in RuntimeConstantsUtils; nothing here reloads the
        // configuration.
        RuntimeConstantsUtils.setConfigEndpointBackup(endpointBackup);
    }

    /**
     * Set the Callback for notification center events
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener notificationListener) {
        ObterexSdk.notificationListener = notificationListener;
    }

    /**
     * Set the Callback for marketing messages
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener marketingListener) {
        ObterexSdk.marketingListener = marketingListener;
    }

    /**
     * @return Whether the Obterex Android Sdk install is complete
     */
    public static boolean isSdkInstalled() {
        // Returns false after a pro install, since that path leaves this flag false.
        return sdkInstalled;
    }

    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    public static boolean isFirstLaunch() {
        return LocalStorageUtils.isFirstLaunch();
    }

    /**
     * @return SdkName, "Obterex SDK for Android"
     */
    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * @return SdkVersion
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    private static BaseModule getModuleByName(String moduleName) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // An empty name makes charAt(0) throw StringIndexOutOfBoundsException, which none of the
        // declared exceptions cover. In modulesInitFromConfig it therefore reaches the outer catch
        // instead of being skipped.
        String lowerCaseName = moduleName.toLowerCase();
        // Worked example: module name "Bi" gives lowerCaseName = "bi" and the class name
        // "com.obterex.sdk.bi.ObterexBi". Every module class must follow this package and name
        // pattern and expose a static getInstance().
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s", lowerCaseName, Character.toUpperCase(lowerCaseName.charAt(0)), lowerCaseName.substring(1));
        // Passing null supplies no arguments to getInstance; it is called afresh each time a
        // module is looked up.
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    public static boolean isModuleEnabled(String moduleName) {
        // Requires a normal install, so after a pro install this is false even for modules in
        // enabledModules.
        return isSdkInstalled() && enabledModules.containsKey(moduleName);
    }

    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // Helper state is decided by the module itself through isHelperEnabled.
        return isSdkInstalled() && enabledModules.containsKey(moduleName)
                && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**
     * @param api      Method name. Should be in the format of "{MODULE_NAME}.{METHOD_NAME}"
     * @param argTypes Method arguments type. Set to null if no argument
     * @param args     Method arguments. Set to null if no argument
     */
    public static Object callApi(String api, Class[] argTypes, Object... args) {
        // Returns null for a bad name, a disabled module or a thrown exception, which callers
        // cannot tell apart from a method that returns null.
        Object result = null;
        // The name is split on a literal dot: "bi.track" gives module "bi" and method "track",
        // while "bi.a.b" gives three parts and is rejected.
        String[] apiParts = api.split("\\.");
        if (apiParts == null || apiParts.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + api);
        } else {
            // Only the module part is lowercased before lookup; the method name keeps its case.
            String moduleName = apiParts[0].toLowerCase();
            String methodName = apiParts[1];
            if (!isModuleEnabled(moduleName)) {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            } else {
                try {
                    // The method is looked up on the module instance with the given argTypes; any
                    // failure is printed and swallowed.
                    result = ReflectionUtils.invokeInstanceMethod(
                            enabledModules.get(moduleName), methodName, argTypes, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * @param api      Method name. Should be in the format of "{MODULE_NAME}.{METHOD_NAME}"
     * @param params   Method parameters
     * @param callback Callback
     */
    public static void callApi(String api, Bundle params, ObterexCallback callback) {
        String[] apiParts = api.split("\\.");
        if (apiParts == null || apiParts.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + api);
            // The callback gets ReflectionError for a malformed name, a disabled module, or a
            // failed invocation. The target method must take (Bundle, ObterexCallback).
            callback.onError(ObterexError.ReflectionError);
        } else {
            String moduleName = apiParts[0].toLowerCase();
            String methodName = apiParts[1];
            if (!isModuleEnabled(moduleName)) {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
                callback.onError(ObterexError.ReflectionError);
            } else {
                try {
                    // The return value is dropped; the module is expected to report its outcome
                    // through the callback.
                    ReflectionUtils.invokeInstanceMethod(
                            enabledModules.get(moduleName), methodName,
                            new Class[]{Bundle.class, ObterexCallback.class},
                            params, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ObterexError.ReflectionError);
                }
            }
        }
    }


    /**
     * Log a new user
     *
     * @param uid new user ID
     */
    public static void logNewUser(String uid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);
            LogUtil.LogToFile(jsonObject.toString(), "logNewUser", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logging comes first, then session start and initialization of pending modules in
        // onNewUser.
        onNewUser(uid);
    }

    /**
     * Log the device’s User Login
     *
     * @param uid User ID
     */
    public static void logUserLogin(String uid) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);
            LogUtil.LogToFile(jsonObject.toString(), "logUserLogin", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same order as logNewUser, but onUserLogin notifies modules even if pending
        // initialization fails.
        onUserLogin(uid);
    }

    /**
     * Log the device’s User Logout
     */
    public static void logUserLogout() {
        // Modules hear the logout before the session in ContextUtils is ended.
        LogUtil.LogToFile(null, "logUserLogout", LOG_TAG);
        onUserLogout();
    }

    /**
     * Entry for connectivity changes; it reaches enabled modules directly, without runOrDelay, so
     * changes before install are not queued.
     */
    protected static void netWorkChange(boolean isConnect) {
        onNetWorkConnect(isConnect);
    }

    public static void startGameServer() {
        Log.d(LOG_TAG, "startGameServer");
        LogUtil.LogToFile(null, "startGameServer", LOG_TAG);
        // A session already marked started ends the call. Otherwise a missing id is created. On
        // the first call with no id, this creates one, marks the session started and traces one
        // session-start event; a second call returns here.
        if (ObterexBi.isIsSessionStarted()) {
            Log.d(LOG_TAG, "startGameServer return");
            return;
        } else if (TextUtils.isEmpty(ContextUtils.getSessionId())) {
            ContextUtils.createSessionId();
        }
        // The event is sent only when an id exists after the attempt to create one.
        if (!TextUtils.isEmpty(ContextUtils.getSessionId())) {
            Log.d(LOG_TAG, "startGameServer sessionid!=null");
            ObterexBi.setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
        }
    }

    public static void endGameServer() {
        // Only logs; the session-started flag is left as it is.
        Log.d(LOG_TAG, "endGameServer");
    }

    /**
     * Log the update of detailed user info
     *
     * @param userInfo The user data map
     */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The map is logged as a nested JSON string before being passed on.
            jsonObject.put("userInfo", new JSONObject(userInfo).toString());
            LogUtil.LogToFile(jsonObject.toString(), "logUserInfoUpdate", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    /**
     * Log the update of detailed user info
     */
    public static void logUserInfoUpdate(UserInfo userInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userInfo", userInfo.toString());
            LogUtil.LogToFile(jsonObject.toString(), "logUserInfoUpdate", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    /**
     * Log the event trigger by user pay
     */
    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        // Forwarded to enabled modules at once, with no logging and no queueing.
        onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    private static void onNewUser(String uid) {
        // Starts the session before modules are built, so they are initialized with the user's
        // session already open.
        ContextUtils.startSession(uid);
        try {
            // Any exception from building or initializing a pending module ends the loop and also
            // skips enabledModules.onNewUser.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            LogUtil.d(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onUserLogin(String uid) {
        ContextUtils.startSession(uid);
        try {
            // Same setup as onNewUser, except that the finally block still delivers the login to
            // enabled modules when a pending module fails.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }
            LogUtil.d(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            enabledModules.onUserLogin(uid);
        }
    }

    private static void onUserLogout() {
        // Modules are told first, while the session is still open, and the session is ended after
        // that.
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    private static void onNetWorkConnect(boolean isConnect) {
        enabledModules.onNetWorkConnect(isConnect);
    }

    @Deprecated
    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        // Context user data is updated before the modules are notified.
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onUserInfoUpdate(UserInfo userInfo) {
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    /**
     * Registered on the Application, so it sees every activity. Each handler that does work first
     * compares the activity class with SystemUtil.getLaunchActivityName and returns for any other
     * activity or when that name is empty.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtil.d(LOG_TAG, "onActivityCreated()");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogUtil.d(LOG_TAG, "onActivityStarted()");
            String launchActivity = SystemUtil.getLaunchActivityName();
            if (TextUtils.isEmpty(launchActivity) || !launchActivity.equals(activity.getClass().getName())) {
                LogUtil.d(LOG_TAG, "onActivityResumed()：return");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("activity", activity.getLocalClassName());
                LogUtil.LogToFile(jsonObject.toString(), "onStart", LOG_TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new session id is created on every start of the launch activity and cleared by the
            // stop job below.
            isForeground = true;
            ContextUtils.createSessionId();
            LogUtil.d(LOG_TAG, "ObterexSdk onStart intent action =  " + activity.getIntent().getAction());

            // Before install this job waits in jobQueue, while the flag and session id above take
            // effect at once.
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStart();
                }
            });
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.d(LOG_TAG, "onActivityResumed()");
            String launchActivity = SystemUtil.getLaunchActivityName();
            if (TextUtils.isEmpty(launchActivity) || !launchActivity.equals(activity.getClass().getName())) {
                LogUtil.d(LOG_TAG, "onActivityResumed()：return");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("activity", activity.getLocalClassName());
                LogUtil.LogToFile(jsonObject.toString(), "onResume", LOG_TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This foreground flag follows resume and pause, unlike isForeground, which follows
            // start and stop.
            ContextUtils.setIsAppInForeground(true);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onResume();
                }
            });
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtil.d(LOG_TAG, "onActivityPaused()");
            String launchActivity = SystemUtil.getLaunchActivityName();
            if (TextUtils.isEmpty(launchActivity) || !launchActivity.equals(activity.getClass().getName())) {
                LogUtil.d(LOG_TAG, "onActivityPaused()：return");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("activity", activity.getLocalClassName());
                LogUtil.LogToFile(jsonObject.toString(), "onPause", LOG_TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContextUtils.setIsAppInForeground(false);
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onPause();
                }
            });
        }

        @Override
        public void onActivityStopped(final Activity activity) {
            LogUtil.d(LOG_TAG, "onActivityStopped()：" + (activity != null ? activity.getClass().getName() : "null"));
            String launchActivity = SystemUtil.getLaunchActivityName();
            if (TextUtils.isEmpty(launchActivity) || !launchActivity.equals(activity.getClass().getName())) {
                LogUtil.d(LOG_TAG, "onActivityStopped()：return");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("activity", activity.getLocalClassName());
                LogUtil.LogToFile(jsonObject.toString(), "onStop", LOG_TAG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogUtil.d(LOG_TAG, "onStop()");
            isForeground = false;
            // Clearing the session id is part of the job, so before install it is deferred
            // together with onStop until the queue drains.
            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onStop();
                    ContextUtils.clearSessionId();
                }
            });
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogUtil.d(LOG_TAG, "onActivitySaveInstanceState()");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtil.d(LOG_TAG, "onActivityDestroyed()：" + (activity != null ? activity.getClass().getName() : "null"));
            String launchActivity = SystemUtil.getLaunchActivityName();
            if (TextUtils.isEmpty(launchActivity) || !launchActivity.equals(activity.getClass().getName())) {
                LogUtil.d(LOG_TAG, "onActivityDestroyed()：return");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("activity", activity.getLocalClassName());
                LogUtil.LogToFile(jsonObject.toString(), "onDestroy", LOG_TAG);

                // A non-null log map triggers a broadcast with the game id and app label, after
                // which the log map is printed and cleared.
                JSONObject logMap = LogUtil.getLogMap();

                if (logMap != null) {
                    LogUtil.d("apiTestPrint", "mapcount123:" + logMap.length());
                    LogUtil.d(LOG_TAG, "send api process test broadcast");

                    Intent intent = new Intent("com.wellaza.bitestswitch");        //此处可以随便填写，但是要与接收广播中的一致
                    intent.addCategory("bitestswitch");
                    intent.putExtra("bi_test_file_path", new JSONObject().toString());
                    intent.putExtra("game_id", ContextUtils.getGameId());
                    try {
                        // "type" is added before the label lookup so it is present even when that
                        // lookup throws NameNotFoundException; the broadcast is still sent,
                        // without "game_name".
                        intent.putExtra("type", 1);
                        intent.putExtra("game_name", activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0)));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    activity.sendBroadcast(intent); // 发送广播

                    Log.e("apiTestPrint", logMap.toString());
                    LogUtil.clearLogSet();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            runOrDelay(new JobQueue.Job() {
                @Override
                public void run() {
                    enabledModules.onDestroy();
                }
            });

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that and any other failure are ignored here.
            try {
                if (netWorkCallBack != null) {
                    activity.unregisterReceiver(netWorkCallBack);
                }
            } catch (Exception e) {
            }

            // Clears the stored activity and both listeners, then removes these callbacks, so
            // later activity events are ignored until onCreate runs again.
            ContextUtils.setCurrentActivity(null);
            notificationListener = null;
            marketingListener = null;

            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    };

    private static void crashHandler(Context context) {
        // The crash handler is started with the activity passed to onCreate.
        CrashCollectionHandler crashHandler = CrashCollectionHandler.getInstance();
        crashHandler.init(context);
    }


    /**
     * Register the network change receiver and the global Activity lifecycle callbacks.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Must run in the launch activity before it starts, so the callbacks registered below
        // receive its start. install does not register them itself.
        ContextUtils.setCurrentActivity(activity);
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        netWorkCallBack = new NetWorkCallBackImp();
        // Each call creates a new receiver and overwrites netWorkCallBack; only the receiver
        // stored last is unregistered on destroy.
        activity.registerReceiver(netWorkCallBack, intentFilter);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        crashHandler(activity);
    }

    /**
     * Method for the Obterex Android Sdk onStart method
     */
    @Deprecated
    public static void onStart(Activity activity) {

    }

    /**
     * Method for the Obterex Android Sdk onResume method
     */
    @Deprecated
    public static void onResume(Activity activity) {

    }

    /**
     * Method for the Obterex Android Sdk onPause method
     */
    @Deprecated
    public static void onPause(Activity activity) {
    }

    /**
     * Method for the Obterex Android Sdk onStop method
     */
    @Deprecated
    public static void onStop(Activity activity) {
    }

    /**
     * Method for the Obterex Android Sdk onDestroy method
     */
    @Deprecated
    public static void onDestroy(Activity activity) {

    }

    /**
     * Method for the Obterex Android Sdk onActivityResult method
     */
    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        // Also updates the current activity, so setGameLanguage afterwards uses this activity's
        // resources.
        LogUtil.d(LOG_TAG, "onActivityResult()");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onActivityResult", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ContextUtils.setCurrentActivity(activity);

        // Parameters are captured as finals so a queued job still delivers the original result
        // after install.
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, intent);
            }
        });
    }

    /**
     * Method for the Obterex Android Sdk InstallReferrerReceiver method
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        LogUtil.d(LOG_TAG, "onInstallReferrerReceiver()");
        // Before install the referrer intent waits in jobQueue with the context it arrived with.
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    private static void runOrDelay(JobQueue.Job job) {
        // A null job is ignored. Otherwise the job runs at once on the caller's thread after
        // either kind of install, or is queued until runJobsInQueue drains it.
        if (job != null) {
            if (isSdkInstalled() || isSdkProInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    private static void runJobsInQueue() {
        JobQueue.Job job;
        // Drains until poll returns null. It is called only after an install flag is set, so jobs
        // arriving meanwhile run directly instead of being queued.
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    public static String getVersionInfo(Context context) {
        String versionInfo = null;
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the string resource is absent, and getString(0) then
            // throws Resources.NotFoundException, which the catch turns into a null result.
            int strId = resources.getIdentifier("fp_versionInfo", "string", context.getPackageName());
            versionInfo = context.getString(strId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionInfo;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    /**
     * 向SDK传递SocialType
     */
    public static void setTypeList(List<String> list) {
        // Stores the caller's list itself, null included; getSocialTypeList returns that same
        // reference.
        socialTypeList = list;
    }

    public static List<String> getSocialTypeList() {
        return socialTypeList;
    }

    /**
     * 提供可以动态申请权限的方法
     *
     * @param permissions 除开框架使用的权限外，需要SDK使用的权限
     */
    public static void setExtraPermission(Context context, ArrayList<String> permissions) {
        // Both the device API level and the app's target SDK must be 23 or higher. On an API 22
        // device the list is only logged as rejected, and install requests nothing extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            extraPermission = permissions;
        } else {
            Log.e(LOG_TAG, "requestExtraPermission system version or targetsdkversion low 23");
        }
    }


    /**
     * install calls onError when the configuration fails to load or parse and onSuccess once
     * modules are set up; a repeated call after a normal install receives neither.
     */
    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(ObterexError error);
    }

    /**
     * Held in notificationListener from registration until the launch activity is destroyed.
     */
    public interface OnReceivePushNotificationListener {
        void onPushNotificationClickBack(String message);

        void onReceivePushNotification(String title, boolean isAppInForeground, String message);

        void onPushRegisterReady(boolean isPushReady, String registrationId);
    }

    /**
     * Held in marketingListener and cleared on the same destroy as the push listener.
     */
    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String channel, String label, String fpid);
    }


}
