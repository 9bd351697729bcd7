/*
 * Answers Unity's device queries. Most getters return a string from DeviceUtils at once, and
 * several of them read display metrics from the current activity on each call. The advertising ID
 * works differently: getGAID returns nothing, looks the ID up by reflection on a new thread,
 * caches it in googlePlayAdId and delivers it by UnitySendMessage to gameObject, so setGameObject
 * should run first. Permission checks and requests pass the current activity and the single
 * permission name to PermissionUtil.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.dravorio.sdk.utils.ReflectionUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Locale;

public class ObterexSdkUtilsWrapper {

    private static String gameObject;
    private static Activity activity;
    /**
     * Cache for the advertising ID; null until a lookup succeeds, and written from the background
     * thread started in getGAID.
     */
    private static String googlePlayAdId;

    private static final String LOG_TAG = ObterexSdkUtilsWrapper.class.getSimpleName();

    public static void setGameObject(String gameObjectName) {
        activity = ContextUtils.getCurrentActivity();
        gameObject = gameObjectName;
    }

    public static String getTotalMemory() {
        return DeviceUtils.getTotalMemory();
    }

    public static String getAvailableMemory() {
        return DeviceUtils.getAvailableMemory(ContextUtils.getCurrentActivity());
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenSize() {
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    public static String getScreenDensity() {
        Activity activity = ContextUtils.getCurrentActivity();
        // The current activity is dereferenced directly, so these display getters need an activity
        // to exist when called.
        return DeviceUtils.getScreenDensity(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayWidth(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayHeight(activity.getResources().getDisplayMetrics());
    }

    public static void getGAID() {
        // The first call starts a lookup; once it has cached the ID, later calls reply at once
        // from the cache. Calls made before the first lookup finishes each start their own thread.
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The class and method are reached by name through reflection, so Play
                        // Services is needed only at run time; any failure, including a missing
                        // class, falls into the catch below.
                        Object adInfoObject = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo", new Class[]{Context.class}, ContextUtils.getCurrentActivity());
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObject, "getId", null);
                        // This message is sent from the background thread, not from the thread
                        // that called getGAID.
                        UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidSuccess", googlePlayAdId);
                        LogUtil.d(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        // On failure Unity gets no message and the cache stays null, so the next
                        // getGAID call tries again.
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        } else {
            UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidSuccess", googlePlayAdId);
        }
    }

    public static String getAndroidID() {
        Activity activity = ContextUtils.getCurrentActivity();
        // Reads the current activity on each call rather than the one stored by setGameObject.
        return DeviceUtils.getAndroidId(activity);
    }

    public static boolean checkSelfPermission(String permission) {
        LogUtil.d(LOG_TAG, "checkSelfPermission = " + permission);
        return PermissionUtil.checkPermission(ContextUtils.getCurrentActivity(), permission);
    }

    public static void requestPermissions(String permission) {
        LogUtil.d(LOG_TAG, "requestPermissions = " + permission);
        // The one permission is wrapped in a one-element list for PermissionUtil.
        PermissionUtil.requestPermission(ContextUtils.getCurrentActivity(), Collections.singletonList(permission));
    }

}
