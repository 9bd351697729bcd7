/*
 * Holds the SDK's runtime settings as static fields: passport and config endpoints and versions,
 * the environment name, a backup config endpoint and the language lookup. Each update overload
 * copies the given values in and rebuilds configEndpoint from a template, depending on whether the
 * environment is sandbox. It then lets an explicit endpoint override that, switches LogUtil
 * logging on for sandbox and off otherwise, and shows a sandbox warning toast. Until an update
 * runs, configEndpoint still holds the raw template with its placeholders unreplaced.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.obterex.sdk.ObterexSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RuntimeConstantsUtils {
    private static final String LOG_TAG = RuntimeConstantsUtils.class.getSimpleName();

    private static String passportEndpoint = "https://passport.gamevendor.example";
    private static String passportVersion = "3";

    /**
     * ${s} becomes "s" for production, giving https, or empty for sandbox, giving http. ${env}
     * becomes "-sandbox" or empty, giving a separate sandbox host.
     */
    private static final String configEndpointTemplate = "http${s}://config${env}.gamevendor.example/api/config";
    private static String configEndpoint = configEndpointTemplate;
    /**
     * Empty until setConfigEndpointBackup is called; callers decide whether to use it through
     * isUseBackup.
     */
    private static String configEndpointBackup = "";

    private static String configVersion = "4.0";

    private static String environment = "production";

    private static boolean isUseBackup = false;

    /**
     * Keys are language codes, with Chinese split into zh_CN and zh_TW. Values are the English
     * names that getLanguageTag returns.
     */
    private static final Map<String, String> supportedLanguages;

    static {
        supportedLanguages = new HashMap<String, String>();
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
    }

    @Deprecated
    public static void update(Map<String, String> settings) {
        if (settings == null) {
            return;
        }

        if (settings.containsKey("passport_version")) {
            passportVersion = settings.get("passport_version");
        }

        if (settings.containsKey("config_version")) {
            configVersion = settings.get("config_version");
        }

        // Any string is accepted here. Only exactly "sandbox" selects the sandbox endpoint, and
        // only exactly "production" makes isProduction true.
        if (settings.containsKey("environment")) {
            environment = settings.get("environment");
        }

        // These lines print under the logging state from before this call, because setLOG only
        // runs further down.
        LogUtil.d(LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.d(LOG_TAG, "------------------------------");
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpointTemplate.replace("${env}", "-" + environment);
            configEndpoint = configEndpoint.replace("${s}", "");
            // Sandbox forces logging on. Production calls setLOG(false), which still leaves
            // logging on when the test-switch package is installed.
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpointTemplate.replace("${env}", "");
            configEndpoint = configEndpoint.replace("${s}", "s");
            LogUtil.setLOG(false);
        }

        // Checked after the template is filled, so an explicit endpoint always wins over the
        // environment default.
        if (settings.containsKey("config_endpoint")) {
            configEndpoint = settings.get("config_endpoint");
        }
        LogUtil.d(LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.d(LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.d(LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.d(LOG_TAG, " # Environment: " + environment);
        LogUtil.d(LOG_TAG, "------------------------------");

        // The toast has to run on the UI thread, so it is posted there. With no current activity
        // the warning is skipped.
        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "[obterex] you app has in sandbox enviroment,"
                                + "If you are publishing your app, Please modify the environment to production", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


    }

    /**
     * Follows the same flow as the map overload, but empty versions or endpoint are ignored rather
     * than applied. An environment other than Sandbox or Production leaves the previous
     * environment in place.
     */
    public static void update(ObterexSettings settings) {
        if (settings == null) {
            return;
        }

        String pv = settings.getPassprotVersion();
        if (!TextUtils.isEmpty(pv)) {
            passportVersion = pv;
        }

        switch (settings.getEnviroment()) {
            case Sandbox:
                environment = "sandbox";
                break;
            case Production:
                environment = "production";
                break;
            default:
                break;
        }

        String cv = settings.getConfigVersion();
        if (!TextUtils.isEmpty(cv)) {
            configVersion = cv;
        }

        LogUtil.d(LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.d(LOG_TAG, "------------------------------");
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpointTemplate.replace("${env}", "-" + environment);
            configEndpoint = configEndpoint.replace("${s}", "");
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpointTemplate.replace("${env}", "");
            configEndpoint = configEndpoint.replace("${s}", "s");
            LogUtil.setLOG(false);
        }

        String configUrl = settings.getConfigEndpoint();
        if (!TextUtils.isEmpty(configUrl)) {
            configEndpoint = configUrl;
        }

        LogUtil.d(LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.d(LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.d(LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.d(LOG_TAG, " # Environment: " + environment);
        LogUtil.d(LOG_TAG, "------------------------------");

        if (environment.equals("sandbox")) {
            final Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "[obterex] you app has in sandbox enviroment,"
                                + "If you are publishing your app, Please modify the environment to production", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the endpoint left by the most recent update, or the raw template before any update.
     */
    public static String getConfigEndpoint(String env) {
        return configEndpoint;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getPassportClientEndpoint() {
        // With the default version "3", this appends "/client_api.php?ver=3" to the base endpoint.
        return passportEndpoint + "/client_api.php?ver=" + passportVersion;
    }

    public static String getPassportServerEndpoint() {
        return passportEndpoint + "/server_api.php";
    }

    /**
     * Replaces only the base. The client and server getters each append their own path to it.
     */
    public static void setPassportClientEndpoint(final String passportUrl) {
        passportEndpoint = passportUrl;
    }

    public static String getPassportVersion() {
        return passportVersion;
    }

    public static boolean isProduction() {
        return environment.equals("production");
    }

    /**
     * Any code that is not a key, such as "fi", falls back to "en".
     */
    public static String getLanguageCode() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        if (!supportedLanguages.containsKey(languageCode)) {
            languageCode = "en";
        }
        return languageCode;
    }

    public static String getLanguageTag() {
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        // Chinese is resolved by country: CN and SG map to Simplified, and any other country,
        // including none, maps to Traditional. For example, zh with country HK returns
        // "Traditional Chinese", and an unlisted language returns "English".
        if (languageCode.equals("zh")) {
            String langCodeWithCountry = languageCode + "_" + Locale.getDefault().getCountry();
            if (langCodeWithCountry.equals("zh_CN") || langCodeWithCountry.equals("zh_SG")) {
                languageCode = "zh_CN";
            } else {
                languageCode = "zh_TW";
            }
        }

        return supportedLanguages.containsKey(languageCode) ? supportedLanguages.get(languageCode) : "English";
    }

    public static void setConfigEndpointBackup(String backupUrl) {
        // Adds the config path without doubling the slash: "host/" and "host" both become
        // "host/api/config".
        if (backupUrl.endsWith("/")) {
            configEndpointBackup = backupUrl + "api/config";
        } else {
            configEndpointBackup = backupUrl + "/api/config";
        }
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static boolean isUseBackup() {
        return isUseBackup;
    }

    public static void setUseBackup(boolean isUseBackup) {
        RuntimeConstantsUtils.isUseBackup = isUseBackup;
    }

}
