/*
 * Gathers device, display, memory, identifier and time-zone facts as strings, several of which
 * return null or "unknown" instead of throwing when a lookup fails. The screen helpers decode bit
 * fields of a Configuration.screenLayout value and read a DisplayMetrics passed in by the caller.
 * Two identifiers live in the "com.dravorio.sdk" shared preferences: the install id, built once
 * and reused, and the advertising id, which a background thread looks up by reflection, keeps in a
 * static field and persists for later calls. Until that thread finishes, callers of
 * getGooglePlayAdId get the previously stored id or a placeholder.
 */
package com.dravorio.sdk.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PZDevice {

    private static final String OS_ANDROID = "android";

    private static final String DEVICE_PHONE = "phone";
    private static final String DEVICE_TABLET = "tablet";
    private static final String UNKNOWN = "unknown";

    private static final String SCREEN_LARGE = "large";
    private static final String SCREEN_NORMAL = "normal";
    private static final String SCREEN_SMALL = "small";
    private static final String SCREEN_XLARGE = "xlarge";
    private static final String SCREEN_LONG = "long";

    private static final String RESOLUTION_LOW = "low";
    private static final String RESOLUTION_MEDIUM = "medium";
    private static final String RESOLUTION_HIGH = "high";

    /**
     * Holds the advertising id once the background lookup in initializeGooglePlayAdId has run; it
     * is read by getGooglePlayAdId on the caller's thread and written from the lookup thread.
     */
    private static String googlePlayAdId = null;
    
    public static String getDeviceName() {
        return Build.MODEL;
    }
    
    public static String getAndroidDevice(){
    	return Build.DEVICE;
    }

    public static String getOsName() {
        return OS_ANDROID;
    }

    public static String getOsVersion() {
        return ("" + Build.VERSION.RELEASE);
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    public static String getDeviceType(int screenLayout) {
        // Keeps only the size bits; SIZE_UNDEFINED or any other value falls to the default branch
        // and gives "unknown".
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String devType = null;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                devType = DEVICE_PHONE;
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                devType = DEVICE_TABLET;
                break;

            default:
                devType = UNKNOWN;
                break;
        }

        return devType;
    }

    public static String getAndroidId(Context context) {

        String androidId = null;

        // Reads Settings.Secure.ANDROID_ID; when the lookup throws, the exception is only printed
        // and null is returned.
        try {
            androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return androidId;
    }

    public static String getAndroidIMEI(Context context) {
        String deviceId = UNKNOWN;
        try {
            // Without READ_PHONE_STATE, as judged by PZUtils.checkSelfPermission, the method
            // returns "unknown" without touching TelephonyManager.
            if (PZUtils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Only SecurityException is caught here, so other exceptions reach the caller; a
                // null from getDeviceId is returned as null, not as "unknown".
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return deviceId;
    }
    
    public static String getMacAddress(Context context) {
    	String macAddress = null;
    	try {
    		// Only SecurityException is caught; any other exception from these three calls
    		// propagates to the caller.
    		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            macAddress = connectionInfo.getMacAddress();		
		} catch (SecurityException e) {
			e.printStackTrace();
		}
    	return macAddress;
    }

    public static String getScreenSize(int screenLayout) {

        // Uses the same size bits as getDeviceType, but each of the four defined sizes gets its
        // own label.
        int screen = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String screenSize = null;

        switch (screen) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = SCREEN_SMALL;
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = SCREEN_NORMAL;
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = SCREEN_LARGE;
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = SCREEN_XLARGE;
                break;

            default:
                screenSize = UNKNOWN;
                break;
        }

        return screenSize;
    }

    public static String getScreenOrientation(int screenLayout) {

        // Uses the LONG bits, which describe the screen's aspect rather than the current rotation;
        // LONG_UNDEFINED gives "unknown".
        int screen = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        String screenOrientation = null;

        switch (screen) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                screenOrientation = SCREEN_LONG;
                break;

            case Configuration.SCREENLAYOUT_LONG_NO:
                screenOrientation = SCREEN_NORMAL;
                break;

            default:
                screenOrientation = UNKNOWN;
                break;

        }
        return screenOrientation;
    }

    public static String getScreenDensity(DisplayMetrics dm) {

        // dm must be non-null here, unlike the width and height helpers, which log and return
        // null.
        int density = dm.densityDpi;
        String densityCat = null;

        // Buckets densityDpi with inclusive bounds: 140, 160 or 200 is medium, 120 is low, 240 is
        // high, and 0 is treated as unknown.
        int mediumMax = 200;
        int mediumMin = 140;
		if(density == 0) {
            densityCat = UNKNOWN;
        } else if(density < mediumMin) {
			densityCat = RESOLUTION_LOW;
		} else if (density > mediumMax) {
			densityCat = RESOLUTION_HIGH;
		} else {
			densityCat = RESOLUTION_MEDIUM;
        }
        
        return densityCat;
    }

    public static String getDisplayWidth(DisplayMetrics dm) {
        String screenWidth = null;

        // A null DisplayMetrics is logged and yields null; otherwise the pixel width is returned
        // as a decimal string.
        if (dm != null) {
            screenWidth = "" + dm.widthPixels;
        } else {
            Logger.e("Unable to get the display width.");
        }

        return screenWidth;
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        String screenHeight = null;

        // Mirrors getDisplayWidth: null metrics are logged and yield null.
        if (dm != null) {
            screenHeight = "" + dm.heightPixels;
        } else {
            Logger.e("Unable to get the display height.");
        }

        return screenHeight;
    }

    public static String getAvailableMemory(Context context) {

        String availableMemory = null;

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryInfo fills this caller-supplied object; availMem is then formatted as a
            // human-readable size, and the result stays null if any step throws.
            MemoryInfo memoryInfo = new MemoryInfo();

            activityManager.getMemoryInfo(memoryInfo);
            availableMemory = Formatter.formatFileSize(context, memoryInfo.availMem);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableMemory;
    }
    
    public static String getSystemAvailableMemorySize(Context context) {
    	// Gives the same value as getAvailableMemory but has no try block, so a failure propagates
    	// instead of returning null.
    	MemoryInfo memoryInfo = new MemoryInfo();
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return formateFileSize(context, memoryInfo.availMem);
    }
    
    public static String formateFileSize(Context context, long size){
        return Formatter.formatFileSize(context, size);
    }

    /**
     * On the first call, or after the preference is cleared, an id is built and saved; apply
     * updates the in-memory preferences at once, so an immediate second call already sees it.
     */
    public static String getDeviceInstallId(Context context) {
        String id = loadDeviceInstallId(context);
        if (TextUtils.isEmpty(id)) {
            id = buildDeviceInstallId(context);
            saveDeviceInstallId(context, id);
        }

        return id;
    }

    private static String buildDeviceInstallId(Context context) {
        String uuid = PZDevice.getAndroidId(context);
        // Fall back to a random id when the Android ID is the known shared default value
        if ("9774d56d682e549c".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        // Whatever value is chosen, the stored id is PZUtils.md5 of it; a null Android ID is
        // passed on as null.
        return PZUtils.md5(uuid);
    }

    private static void saveDeviceInstallId(Context context, String deviceInstallId) {
        // Writes to the same preferences file that getGooglePlayAdId and the ad id thread use,
        // under its own key.
        context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE)
                .edit().putString("pz_device_id", deviceInstallId).apply();
    }

    private static String loadDeviceInstallId(Context context) {
        return context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE)
                .getString("pz_device_id", null);
    }
    
    /**
     * Returns the in-memory ad id once a background lookup has set it. Otherwise returns the last
     * persisted id and starts a refresh. With nothing persisted it returns "unknow" and starts the
     * first lookup.
     */
    public static String getGooglePlayAdId(Context context){
    	String localAdId;
    	try{
        	if(googlePlayAdId != null){
        		return googlePlayAdId;
        	}
        	
        	localAdId = context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE)
    				.getString("pz_googleplay_adid", null);
    		// Both branches start a new lookup thread, so every call made before googlePlayAdId is
    		// set spawns another thread.
    		if(localAdId != null){
    			initializeGooglePlayAdId(context);
    		}else{
    			initializeGooglePlayAdId(context);
    			localAdId="unknow";
    		}
		}catch (Exception e) {
			// Any failure here, including starting the lookup, gives the placeholder.
			localAdId="unknow";
		}
    	
    	return localAdId;
    }
    
    public static void initializeGooglePlayAdId(final Context context){
    	// AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
    	// thread, so the lookup runs on its own thread, outside ThreadPoolManager.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// Reflection keeps Google Play services optional: if the class or method is
					// missing, the exception is caught below and the field keeps its previous
					// value.
					Object adInfoObject = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, new Object[]{context});
					// getMethod treats a null cArgs array as no parameters, so this resolves the
					// no-arg getId; a null id overwrites the field.
					googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObject, "getId", null, new Object[0]);
				
					// Only a non-null id is persisted, so a failed lookup never erases the stored
					// value.
					if(googlePlayAdId != null){
						context
							.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE)
							.edit().putString("pz_googleplay_adid", googlePlayAdId)
							.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}).start();
    }

    public static String getCurrentTimeZone() {
        // Uses the raw offset, which leaves out daylight saving; a raw offset of -12600000 ms
        // becomes -210 minutes and is formatted as "-03:30".
        return createGmtOffsetString(false, true, TimeZone.getDefault().getRawOffset());
    }

    // Formats the offset as [GMT]+hh[:]mm
    private static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {

        // Integer division truncates toward zero and drops any seconds in the offset.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';

        // The sign is removed first so the hour division and minute remainder below work on a
        // non-negative value; 330 minutes gives 05 and 30.
        if(offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // Nine characters is the longest output, "GMT+hh:mm".
        StringBuilder builder = new StringBuilder(9);

        if(includeGmt) {
            builder.append("GMT");
        }

        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);

        if(includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);

        return builder.toString();
    }

    /**
     * Left-pads value with zeros to count digits: 5 becomes "05", while a value that already has
     * count digits or more is appended unchanged.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);

        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }

        builder.append(string);
    }
}
