/*
 * Holds per-channel settings read from the Android_ChannelConfig.json asset: the puzzle, adjust,
 * rum, bugly and aihelp sections. getInstance returns one shared instance, and init must be called
 * with a Context before the getters return anything but null. init reads the asset into one
 * string, and parseJson copies each known key of each section into its field. Fields are only ever
 * set, never cleared, so a second init keeps any value the new JSON leaves out.
 */
package com.dravorio.sdk.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PZChannelConfig {

    private String packageChannel;               // 包渠道号
    private String googlePlayIAPBase64Key;       // Google Play支付Public key

    private String appToken_ADJ;                 // AppToken用于ADJUST平台
    private String firstLaunchEventToken_ADJ;
    private String loginEventToken_ADJ;
    private String completeTutorialEventToken_ADJ;
    /**
     * Read from the "payment" key of the adjust section, like the _ADJ tokens above it.
     */
    private String paymentEventToken;

    /**
     * These come from the rum section. The debug values are stored separately, and nothing in this
     * class chooses between them and the regular ones.
     */
    private String appId_RUM;
    private String token_RUM;
    private String url_RUM;
    private String appId_RUM_Debug;
    private String token_RUM_Debug;

    private String appId_BLY;                    // AppID用于BUGLY平台

    private String appId_EC;                     // AppID用于 AIHelp 平台
    private String appKey_EC;                    // AppKey用于 AIHelp 平台
    private String domain_EC;                    // Domain用于 AIHelp 平台

    public String getPackageChannel() { return packageChannel; }
    public String getGooglePlayIAPBase64Key() { return googlePlayIAPBase64Key; }
    public String getAppToken_ADJ() { return appToken_ADJ; }
    public String getFirstLaunchEventToken_ADJ() { return firstLaunchEventToken_ADJ; }
    public String getLoginEventToken_ADJ() { return loginEventToken_ADJ; }
    public String getCompleteTutorialEventToken_ADJ() { return completeTutorialEventToken_ADJ; }
    public String getPaymentEventToken() { return paymentEventToken; }
    public String getAppId_RUM() { return appId_RUM; }
    public String getToken_RUM() { return token_RUM; }
    public String getUrl_RUM() { return url_RUM; }
    public String getAppId_RUM_Debug() { return appId_RUM_Debug; }
    public String getToken_RUM_Debug() { return token_RUM_Debug; }
    public String getAppId_BLY() { return appId_BLY; }
    public String getAppId_EC() { return appId_EC; }
    public String getAppKey_EC() { return appKey_EC; }
    public String getDomain_EC() { return domain_EC; }

    /**
     * The holder class is loaded only on the first getInstance call. The instance is therefore
     * created once, when first needed, and class initialization makes that creation thread-safe.
     */
    private static final class PZChannelConfigHolder {
        private static PZChannelConfig INSTANCE = new PZChannelConfig();
    }

    public static PZChannelConfig getInstance(){
        return PZChannelConfigHolder.INSTANCE;
    }

    /**
     * Lines are joined without their line breaks, which only removes whitespace between JSON
     * tokens. If the asset cannot be opened or read, the exception is printed and parsing is
     * skipped, so every field keeps its earlier value, which is null before any successful init.
     */
    public void init(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream in = context.getAssets().open("Android_ChannelConfig.json");
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = bf.readLine()) != null){
                stringBuilder.append(line);
            }
            bf.close();
            parseJson(stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 不输出 token / key 等敏感配置
        Logger.d("PZChannelConfig{packageChannel='" + packageChannel + "'}");
    }

    /**
     * Each section value is fetched as a string with optString and then parsed again as its own
     * JSONObject. Sections and keys are optional, and a missing one leaves its field unchanged.
     * Sections are handled in a fixed order, and a JSONException stops the rest. For example, with
     * {"puzzle":{"packageChannel":"a"},"adjust":5,"rum":{...}}, packageChannel becomes "a", but
     * "5" fails to parse as an object, so the adjust and rum fields stay as they were.
     */
    private void parseJson(String json) {
        try {
            JSONObject data = new JSONObject(json);
            JSONObject temp;
            if (data.has("puzzle")) {
                temp = new JSONObject(data.optString("puzzle"));
                if (temp.has("packageChannel")) {
                    packageChannel = temp.optString("packageChannel");
                }
                if (temp.has("googlePlayIAPBase64Key")) {
                    googlePlayIAPBase64Key = temp.optString("googlePlayIAPBase64Key");
                }
            }
            if (data.has("adjust")) {
                temp = new JSONObject(data.optString("adjust"));
                if (temp.has("app_token")) {
                    appToken_ADJ = temp.optString("app_token");
                }
                if (temp.has("first_launch")) {
                    firstLaunchEventToken_ADJ = temp.optString("first_launch");
                }
                if (temp.has("complete_tutorial")) {
                    completeTutorialEventToken_ADJ = temp.optString("complete_tutorial");
                }
                if (temp.has("login")) {
                    loginEventToken_ADJ = temp.optString("login");
                }
                if (temp.has("payment")) {
                    paymentEventToken = temp.optString("payment");
                }
            }
            if (data.has("rum")) {
                temp = new JSONObject(data.optString("rum"));
                if (temp.has("appId")) {
                    appId_RUM = temp.optString("appId");
                }
                if (temp.has("token")) {
                    token_RUM = temp.optString("token");
                }
                if (temp.has("appId_debug")) {
                    appId_RUM_Debug = temp.optString("appId_debug");
                }
                if (temp.has("token_debug")) {
                    token_RUM_Debug = temp.optString("token_debug");
                }
                if (temp.has("url")) {
                    url_RUM = temp.optString("url");
                }
            }
            if (data.has("bugly")) {
                temp = new JSONObject(data.optString("bugly"));
                if (temp.has("appId")) {
                    appId_BLY = temp.optString("appId");
                }
            }
            if (data.has("aihelp")) {
                temp = new JSONObject(data.optString("aihelp"));
                if (temp.has("appId")) {
                    appId_EC = temp.optString("appId");
                }
                if (temp.has("appKey")) {
                    appKey_EC = temp.optString("appKey");
                }
                if (temp.has("domain")) {
                    domain_EC = temp.optString("domain");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every field, including the key and token values, unlike the log line in init, which
     * shows only packageChannel.
     */
    @Override
    public String toString() {
        return "PZChannelConfig{" +
                "packageChannel='" + packageChannel + '\'' +
                ", googlePlayIAPBase64Key='" + googlePlayIAPBase64Key + '\'' +
                ", appToken_ADJ='" + appToken_ADJ + '\'' +
                ", firstLaunchEventToken_ADJ='" + firstLaunchEventToken_ADJ + '\'' +
                ", loginEventToken_ADJ='" + loginEventToken_ADJ + '\'' +
                ", completeTutorialEventToken_ADJ='" + completeTutorialEventToken_ADJ + '\'' +
                ", paymentEventToken='" + paymentEventToken + '\'' +
                ", appId_RUM='" + appId_RUM + '\'' +
                ", token_RUM='" + token_RUM + '\'' +
                ", url_RUM='" + url_RUM + '\'' +
                ", appId_RUM_Debug='" + appId_RUM_Debug + '\'' +
                ", token_RUM_Debug='" + token_RUM_Debug + '\'' +
                ", appId_BLY='" + appId_BLY + '\'' +
                ", appId_EC='" + appId_EC + '\'' +
                ", appKey_EC='" + appKey_EC + '\'' +
                ", domain_EC='" + domain_EC + '\'' +
                '}';
    }
}
