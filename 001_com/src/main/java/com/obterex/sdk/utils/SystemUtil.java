/*
 * Static helpers for connectivity checks, package queries, timekeeping, crash files and language
 * codes. Several methods look up the current activity through ContextUtils and return false, null
 * or 0 when there is none. saveApkOpenTime and getAppLiveTime work as a pair: the first stores a
 * timestamp along with the elapsed-realtime clock at that moment, and the second adds the time
 * passed since, so changing the wall clock does not affect it. Crash reporting lists files with
 * getCrashFileList, then reads and deletes each one with getFileContent.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.CrashCollectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * System state: network, app start and server time, crash files, language codes.
 */
public class SystemUtil {

    /**
     * Kept up to date by the network receiver (NetWorkCallBackImp); the network counts as there
     * until it reports otherwise.
     */
    public static boolean isNetWorkAvailable = true;

    /**
     * How long ping waits for the host to answer, in milliseconds.
     */
    private static final int PING_TIMEOUT_MILLIS = 3000;

    /**
     * 0 until an open time is saved; getAppLiveTime checks for this.
     */
    private static long apkOpenTs = 0;
    /**
     * elapsedRealtime when the open time was saved; this clock keeps counting through deep sleep
     * and ignores wall-clock changes.
     */
    private static long apkOpenElapsed = 0;
    /**
     * Cached after the first lookup that succeeds; it stays null, and is looked up again, while no
     * activity or launch intent is found.
     */
    private static String launchActivityName;

    public static boolean isNetworkConnected() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the host answers: its name resolves and the address is reachable.
     */
    public static boolean ping(String host) {
        try {
            // getByName resolves the name and isReachable waits up to PING_TIMEOUT_MILLIS. Both
            // block, so this belongs off the UI thread. Any failure, an unknown host included,
            // gives false.
            return InetAddress.getByName(host).isReachable(PING_TIMEOUT_MILLIS);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstall(String packageName) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        try {
            // Flags 0 ask only for basic info; NameNotFoundException is what marks the package as
            // not installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The code the SDK's supported-language table uses; the two Chinese ones carry their country.
     */
    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        if (language == null) {
            return null;
        }
        switch (language) {
            case Arabic:
                return "ar";
            case Dutch:
                return "nl";
            case English:
                return "en";
            case French:
                return "fr";
            case German:
                return "de";
            case Indonesian:
                return "id";
            case Italian:
                return "it";
            case Japanese:
                return "ja";
            case Korean:
                return "ko";
            case Norwegian:
                return "nb";
            case Polish:
                return "pl";
            case Portuguese:
                return "pt";
            case Russian:
                return "ru";
            case SimplifiedChinese:
                return "zh_CN";
            case Spanish:
                return "es";
            case Swedish:
                return "sv";
            case Thai:
                return "th";
            case TraditionalChinese:
                return "zh_TW";
            case Turkish:
                return "tr";
            // Example: Korean gives "ko" and SimplifiedChinese gives "zh_CN" with an underscore;
            // any language not listed gives null.
            default:
                return null;
        }
    }

    /**
     * Class name of the app's launcher activity, found once through the current activity.
     */
    public static String getLaunchActivityName() {
        if (launchActivityName == null) {
            Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                // The launch intent for the app's own package; its component names the launcher
                // activity.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null && intent.getComponent() != null) {
                    launchActivityName = intent.getComponent().getClassName();
                }
            }
        }
        return launchActivityName;
    }

    /**
     * Remembers the time (server time when the config server sent one) at which the app opened.
     */
    public static void saveApkOpenTime(long ts) {
        apkOpenTs = ts;
        // Stored next to the timestamp so that getAppLiveTime can add the time passed since.
        apkOpenElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * The saved open time moved on by the time since; 0 before any was saved.
     */
    public static long getAppLiveTime() {
        // A timestamp of zero or less counts as not saved.
        if (apkOpenTs <= 0) {
            return 0;
        }
        // Example: a saved timestamp of 1000000 with 5000 ms elapsed since gives 1005000; the
        // elapsed part is in milliseconds.
        return apkOpenTs + (SystemClock.elapsedRealtime() - apkOpenElapsed);
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getTimeFromTs(long ts) {
        // Formats in the device's default time zone; Locale.US keeps the digits and layout the
        // same on every device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
    }

    /**
     * Paths of the crash files the crash handler wrote into the files folder, oldest first.
     */
    public static List<String> getCrashFileList(Context context) {
        List<String> files = new ArrayList<String>();
        if (context == null) {
            return files;
        }
        // Only the crash subfolder of the app's private files folder is scanned; listFiles gives
        // null when that folder does not exist.
        File[] found = new File(context.getFilesDir(), "crash").listFiles();
        if (found != null) {
            // Sorting by name fixes the order of the list, since listFiles promises none.
            Arrays.sort(found);
            for (File file : found) {
                // Subfolders and files without CRASH_PREFIX are skipped.
                if (file.isFile() && file.getName().startsWith(CrashCollectionHandler.CRASH_PREFIX)) {
                    files.add(file.getPath());
                }
            }
        }
        return files;
    }

    /**
     * Reads a crash file and removes it, so each crash is reported once; null if it cannot be
     * read.
     */
    public static String getFileContent(String path) {
        File file = new File(path);
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Copies 4 KB at a time until read signals the end of the file.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The file is deleted only after a full read; if reading fails, the exception skips
            // this and the file stays for a later try.
            file.delete();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 no network, 1 wifi, 5 mobile.
     */
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than wifi, ethernet included, gives 5.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 5;
    }

    public static boolean isRoot() {
        // Reports root as soon as an su file exists in any of these folders; the first match
        // returns.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
