/*
 * Static helpers the SDK uses for hashing and decryption, device and screen facts, and a CPU usage
 * sample. Most device values go straight to PZDevice. The screen methods first read the current
 * activity's screenLayout and mask it. The crypto methods share the UTF-8 charset and the hex
 * helper, so their output is lower-case hex with two digits per byte. Most failures become null or
 * 0 instead of exceptions; encryptHmacSha256 is the one that throws.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.dravorio.sdk.utils.PZDevice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device, app and crypto helpers. The device values come from PZDevice where it has them.
 */
public class DeviceUtils {

    /**
     * Every string-to-byte conversion here uses this, so the hashes do not depend on the device's
     * default charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Lower-case hex MD5 of the UTF-8 text; null if MD5 is missing.
     */
    public static String md5(String text) {
        try {
            // MD5 gives 16 bytes, so the result is always 32 hex characters.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lower-case hex HMAC-SHA256 of data with key.
     */
    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // Lookup and init failures reach the caller; a null data or key throws
        // NullPointerException at getBytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(UTF_8)));
    }

    /**
     * Reads a config encrypted with the game key: Base64 of a 16-byte IV followed by the
     * AES/CBC/PKCS5Padding cipher text, the AES key being the MD5 digest of the game key.
     * Returns null when it cannot be decrypted.
     */
    public static String decryptAES(String cipher, String key) {
        try {
            byte[] data = Base64.decode(cipher, Base64.DEFAULT);
            // MD5 always gives 16 bytes, so the key is AES-128 whatever the length of the game
            // key.
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV. If data is shorter, copyOfRange pads it with zeros
            // and the doFinal length goes negative, which throws and gives null.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            // Decrypts from offset 16 to the end, so the IV is left out of the plain text; a
            // padding error from a wrong key or damaged data ends in the catch and gives null.
            return new String(aes.doFinal(data, 16, data.length - 16), UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String createUuid() {
        // A random UUID in its 36-character dashed form, new on every call.
        return UUID.randomUUID().toString();
    }

    public static String getAndroidId(Context context) {
        return PZDevice.getAndroidId(context);
    }

    /**
     * null when the package info cannot be read.
     */
    public static String getGameVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getGameVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getDeviceName() {
        return PZDevice.getDeviceName();
    }

    public static String getOsName() {
        return PZDevice.getOsName();
    }

    public static String getOsVersion() {
        return PZDevice.getOsVersion();
    }

    public static String getLanguage(Locale locale) {
        return PZDevice.getLanguage(locale);
    }

    public static String getCountry(Locale locale) {
        return PZDevice.getCountryCode(locale);
    }

    public static String getCurrentTimeZone() {
        return PZDevice.getCurrentTimeZone();
    }

    public static String getMacAddress(Context context) {
        return PZDevice.getMacAddress(context);
    }

    /**
     * This process's share of the CPU in percent over a short sample, read from /proc; 0 when it
     * cannot be read.
     */
    public static float getProcessCpuRate() {
        try {
            long total1 = totalCpuTime();
            long process1 = processCpuTime();
            // Both counters are read, then read again after 100 ms; the result is the process's
            // share of all CPU ticks in that gap. The calling thread is blocked for that time.
            Thread.sleep(100);
            long total2 = totalCpuTime();
            long process2 = processCpuTime();
            // An interval of zero or less would give infinity, NaN or a negative rate, so it
            // returns 0.
            if (total2 <= total1) {
                return 0;
            }
            // Example: if total ticks rise by 400 and the process's by 40, the result is 100 × 40
            // / 400 = 10.
            return 100f * (process2 - process1) / (total2 - total1);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Available memory of the device, formatted; null without a current activity or on failure.
     */
    public static String getSystemAvailableMemorySize() {
        try {
            return PZDevice.getSystemAvailableMemorySize(ContextUtils.getCurrentActivity());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Total memory of the device, formatted; null without a current activity or on failure.
     */
    public static String getTotalMemory() {
        try {
            Context context = ContextUtils.getCurrentActivity();
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            // totalMem is in bytes; Formatter turns it into a readable size for the device's
            // locale.
            return Formatter.formatFileSize(context, memoryInfo.totalMem);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAvailableMemory(Context context) {
        return PZDevice.getAvailableMemory(context);
    }

    /**
     * The mask picks the bits of the current screen layout that are read.
     */
    public static String getDeviceType(int mask) {
        // Example: passing Configuration.SCREENLAYOUT_SIZE_MASK keeps only the size bits; without
        // a current activity the layout is 0, so PZDevice receives 0.
        return PZDevice.getDeviceType(screenLayout() & mask);
    }

    public static String getScreenSize(int mask) {
        return PZDevice.getScreenSize(screenLayout() & mask);
    }

    public static String getScreenOrientation(int mask) {
        return PZDevice.getScreenOrientation(screenLayout() & mask);
    }

    public static String getScreenDensity(DisplayMetrics dm) {
        return PZDevice.getScreenDensity(dm);
    }

    public static String getDisplayWidth(DisplayMetrics dm) {
        return PZDevice.getDisplayWidth(dm);
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        return PZDevice.getDisplayHeight(dm);
    }

    private static int screenLayout() {
        Activity activity = ContextUtils.getCurrentActivity();
        // 0 when there is no current activity, which every mask keeps as 0.
        return activity == null ? 0 : activity.getResources().getConfiguration().screenLayout;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static long totalCpuTime() throws IOException {
        // The first line of /proc/stat is the summed "cpu" line; field 0 is its label, so summing
        // from index 1 adds every time column.
        String[] fields = firstLine("/proc/stat").trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    private static long processCpuTime() throws IOException {
        String line = firstLine("/proc/self/stat");
        // Fields after the command name in parentheses; utime and stime are the 14th and 15th.
        String[] fields = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
        // Cutting after the last ')' keeps the numbering right even if the command name holds
        // spaces or ')'. After the cut, index 0 is the 3rd field, so the 14th and 15th fields are
        // at 11 and 12.
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    private static String firstLine(String path) throws IOException {
        // Only the first line is read; the finally closes the reader even when readLine throws.
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so negative bytes print as two hex
            // digits; for example, -1 becomes ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
