/*
 * Stand-in for the channel SDK core's log (com.wellaza.sdk.core.util.LogUtil): Android's log.
 */
package com.wellaza.sdk.core.util;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
