/*
 * Stand-in for the channel SDK core's thread helper (com.wellaza.sdk.core.util.ThreadUtils): posts to
 * the main (UI) thread's looper.
 */
package com.wellaza.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
