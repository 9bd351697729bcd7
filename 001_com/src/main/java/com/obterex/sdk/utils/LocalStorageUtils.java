/*
 * Wraps one private SharedPreferences file for the SDK. The file is opened through the current
 * activity from ContextUtils unless a Context is passed, so most methods need that activity to be
 * set first. Writes pick the typed setter from the value's runtime class and commit synchronously.
 * Typed reads fall back to the given default when the key is absent or stored under another type.
 * On top of this it keeps a device GUID, a first-launch flag and timestamp, Base64-encoded
 * Java-serialized objects, and subscription receipts keyed by their id.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地缓存工具类（SharedPreference）
 */
public class LocalStorageUtils {
    private static final String PREF_NAME = "com.obterex.sdk";

    private static final String KEY_FIRST_LAUNCH = "first_launch";

    private static final String KEY_GUID = "guid";

    public static final String KEY_UID_CREATE_TS = "created_ts";

    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    public static final String KEY_PRE_CONFIG = "key_pre_config";

    /**
     * SharedPreference存储，默认context为currentActivity
     *
     * @param key
     * @param value
     */

    public static void save(String key, Object value) {
        Context context = ContextUtils.getCurrentActivity();
        save(context, key, value);
    }

    public static void save(Context context, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Only String, Long, Integer, Boolean and Float values are stored; any other type or null
        // puts nothing, yet the empty edit is still committed.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        // commit writes synchronously on the calling thread, so the value is persisted when save
        // returns.
        editor.commit();
    }

    public static String retrieve(String key, String defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = defaultValue;
        try {
            // A key stored under another type, such as a Long, yields the default instead of
            // throwing.
            value = sp.getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int retrieveInt(String key, int defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value = defaultValue;
        try {
            value = sp.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long retrieveLong(String key, long defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long value = defaultValue;
        try {
            value = sp.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static float retrieveFloat(String key, float defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float value = defaultValue;
        try {
            value = sp.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean retrieveBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = defaultValue;
        try {
            value = sp.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void wipe(String key) {
        SharedPreferences settings = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Computed once and then read back on every call: the MD5 of the Android id when one is given,
     * otherwise a random UUID, so a later change of Android id leaves a saved GUID unchanged.
     */
    public static String retrieveOrCreateGuid(String androidId) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            if (androidId != null) {
                guid = DeviceUtils.md5(androidId);
            } else {
                guid = DeviceUtils.createUuid();
            }
            save(KEY_GUID, guid);
        }
        return guid;
    }

    public static void saveFirstLaunchIfNeed() {
        // The flag defaults to true when absent, and the timestamp is written before the flag is
        // cleared.
        if (isFirstLaunch()) {
            save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            save(KEY_FIRST_LAUNCH, false);
        }
    }

    public static boolean isFirstLaunch() {
        return retrieveBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static long getFirstLaunchTs() {
        // Returns 0 until saveFirstLaunchIfNeed has run once.
        return retrieveLong(KEY_FIRST_LAUNCH_TS, 0);
    }


    /**
     * 序列化对象并保存到本地
     *
     * @param key
     * @param object
     */
    public static void writeObject(String key, Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            // The object and everything it references must be Serializable; otherwise the
            // exception is caught and nothing is saved.
            os.writeObject(object);
            byte[] encodedBytes = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks; readObject decodes with the same flag.
            save(key, new String(encodedBytes));
            os.close();
            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Object readObject(String key) {
        Object object = null;
        try {
            String encodedObject = retrieve(key, null);
            // Returns null both for a missing key and for any decode or class failure, so callers
            // cannot tell the two apart.
            if (encodedObject != null) {
                byte[] objectBytes = Base64.decode(encodedObject.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
                ObjectInputStream is = new ObjectInputStream(bais);
                object = is.readObject();
                is.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Subscription ids are used directly as keys in the same preference file as the SDK's other
     * keys; a missing or non-string entry gives null.
     */
    public static String getSubscriptionLocalSave(String subscriptionID) {

        SharedPreferences sp = ContextUtils.getCurrentActivity()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = null;
        try {
            value = sp.getString(subscriptionID, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Overwrites any receipt already saved for this id and commits synchronously.
     */
    public static void saveSubscriptionToLocal(String subscriptionID, String receiptJson) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(subscriptionID, receiptJson);
        editor.commit();
    }

}
