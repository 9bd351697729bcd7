/*
 * Builds one shared Volley queue on first use and adds every request to it; the method is
 * synchronized, so two first calls cannot create two queues.
 */
package com.obterex.sdk.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the SDK, made on first use from the current activity's
 * application context.
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            // A current activity is needed on the first call only; the queue keeps the application
            // context, not the activity.
            Context context = ContextUtils.getCurrentActivity().getApplicationContext();
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(request);
    }
}
