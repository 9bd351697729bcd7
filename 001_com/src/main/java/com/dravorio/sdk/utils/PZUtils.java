/*
 * Assorted Android helpers: app version lookup, a per-install device id kept in private
 * SharedPreferences, connectivity and permission checks, an MD5 hex digest, and intents that open
 * the store page and the app settings. getDeviceUUID creates the id lazily through
 * refreshDeviceUUID, which writes to the same preferences file and key as setDeviceUuid.
 */
package com.dravorio.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 常用工具方法
 */
public class PZUtils {
    private static final String PZ_PREFS = "com.dravorio.sdk";
    private static final String PZ_DEVICE_UUID = "pz_device_uuid";

    /**
     * 应用版本名称，取不到时为空串
     */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName is normalised to "" to match the not-found case.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 本设备的 uuid（clientUuid）。第一次调用时生成并保存
     */
    public static String getDeviceUUID(Context context) {
        String uuid = context.getSharedPreferences(PZ_PREFS, Context.MODE_PRIVATE).getString(PZ_DEVICE_UUID, null);
        // An empty stored value counts as missing and is replaced, so the id is regenerated rather
        // than returned empty.
        if (TextUtils.isEmpty(uuid)) {
            uuid = refreshDeviceUUID(context);
        }
        return uuid;
    }

    /**
     * 新生成一个 uuid，不保存
     */
    public static String getNewDeviceUUID() {
        return UUID.randomUUID().toString();
    }

    public static void setDeviceUuid(Context context, String uuid) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following getDeviceUUID in this process sees the new value.
        context.getSharedPreferences(PZ_PREFS, Context.MODE_PRIVATE).edit().putString(PZ_DEVICE_UUID, uuid).apply();
    }

    /**
     * 生成并保存新的 uuid
     */
    public static String refreshDeviceUUID(Context context) {
        String uuid = getNewDeviceUUID();
        setDeviceUuid(context, uuid);
        return uuid;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 32 位小写 md5
     */
    public static String md5(String text) {
        try {
            // A null text throws inside the try and yields "" like any other failure.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255 and %02x zero-pads it, so
                // byte -1 becomes "ff" and 10 becomes "0a", giving 32 characters for the 16-byte
                // digest.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 打开应用商店中本应用的页面，没有商店应用时打开网页
     */
    public static void storeReview(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * 打开本应用的系统设置页面
     */
    public static void goToSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package Uri points the settings screen at this app's own details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
