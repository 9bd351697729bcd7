/*
 * Stand-in for the channel SDK core (com.wellaza.sdk.core.DDSDKCore): not the vendor's core. It holds
 * the app's context and app key, loads the channel plug-in and hands the host's calls to it (init,
 * login, pay, submit user info, logout, exit, lifecycle), each with the callback its caller gives.
 * The host's entry points are static, so the game (or the host runner) calls them directly.
 */
package com.wellaza.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wellaza.sdk.core.callback.SDKInternalCallBack;
import com.wellaza.sdk.core.config.ConfigReader;
import com.wellaza.sdk.core.openApi.DDSdk;
import com.wellaza.sdk.core.openApi.SDKInterface;
import com.wellaza.sdk.core.openApi.UserInfo;
import com.wellaza.sdk.core.param.OrderParams;

public class DDSDKCore {

    /** The plug-in of the one channel here, the "common" channel. */
    private static final String PLUGIN_CLASS = "com.wellaza.sdk.common.DDProxy";

    private static final DDSDKCore INSTANCE = new DDSDKCore();

    /** A config reader the host may give the core; with none, the plug-in makes its own. */
    public ConfigReader mConfigReader;

    private Context mContext;
    private AppInfo mAppInfo;
    private DDSdk mSdk;

    private DDSDKCore() {
    }

    public static DDSDKCore getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    /** The channel plug-in loaded by init. */
    public DDSdk getSdk() {
        return mSdk;
    }

    public static class AppInfo {
        private final String appKey;

        AppInfo(String appKey) {
            this.appKey = appKey;
        }

        public String getAppKey() {
            return appKey;
        }
    }

    // ----- the host's calls -----

    public static void init(Activity activity, String appKey, SDKInterface.InitCallBack callBack) throws Exception {
        INSTANCE.mContext = activity.getApplicationContext();
        INSTANCE.mAppInfo = new AppInfo(appKey);
        INSTANCE.mSdk = (DDSdk) Class.forName(PLUGIN_CLASS).getConstructor().newInstance();
        INSTANCE.mSdk.init(callBack);
    }

    public static void login(SDKInternalCallBack.LoginCallBack callBack) {
        sdk().login(callBack);
    }

    public static void pay(String orderId, String accountId, SDKInterface.PayCallBack callBack) {
        sdk().pay(new OrderParams(orderId), accountId, callBack);
    }

    /** type is a DDSdk.UserInfoType name; a zone id of 0 or less stands for none. */
    public static void submitUserInfo(String type, int zoneId, String zoneName, SDKInterface.CompleteCallBack callBack) {
        sdk().ddSubmitUserInfo(DDSdk.UserInfoType.valueOf(type), new UserInfo(zoneId, zoneName), callBack);
    }

    public static void logout(SDKInterface.LogoutCallBack callBack) {
        sdk().logout(callBack);
    }

    public static void exit(SDKInterface.ExitCallBack callBack) {
        sdk().exit(callBack);
    }

    public static int getChannelId() {
        return sdk().getChannelId();
    }

    public static void onResume(Activity activity, SDKInterface.CompleteCallBack callBack) {
        sdk().onResume(activity, callBack);
    }

    public static void onPause(Activity activity, SDKInterface.CompleteCallBack callBack) {
        sdk().onPause(activity, callBack);
    }

    public static void onDestroy(Activity activity, SDKInterface.CompleteCallBack callBack) {
        sdk().onDestroy(activity, callBack);
    }

    public static void onBackPressed(SDKInterface.ExitCallBack callBack) {
        sdk().onBackPressed(callBack);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, SDKInterface.CompleteCallBack callBack) {
        sdk().onActivityResult(requestCode, resultCode, data, callBack);
    }

    private static DDSdk sdk() {
        if (INSTANCE.mSdk == null) {
            throw new IllegalStateException("DDSDKCore.init was not called");
        }
        return INSTANCE.mSdk;
    }
}
