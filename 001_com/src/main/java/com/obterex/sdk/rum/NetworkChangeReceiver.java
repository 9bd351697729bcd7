/*
 * Tracks the connection type as "none", "wifi" or "mobile" and passes each change to
 * ObterexRum.onNetworkChange. initialize must run first. It reads the starting type into the
 * shared static currentNetworkType and registers one receiver for connectivity broadcasts on the
 * application context. onReceive then reads the type again, compares it with that field, and
 * updates the field before reporting the change. getCarrierName stands apart and reads the
 * operator name when asked.
 */
package com.obterex.sdk.rum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Follows the network type ("wifi", "mobile", "none") and reports each switch to the RUM module.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Set once by initialize; while it is non-null, later initialize calls return at once, so only
     * one receiver is ever registered.
     */
    private static NetworkChangeReceiver receiver;
    /**
     * The application context holds the registration, so it is not tied to the activity passed in.
     */
    private static Context appContext;
    /**
     * Null until initialize runs; after that it holds the last type read, written at start and on
     * each change.
     */
    private static String currentNetworkType;

    public static synchronized void initialize(Activity activity) {
        if (receiver != null || activity == null) {
            return;
        }
        appContext = activity.getApplicationContext();
        // Reading before registering gives onReceive a baseline, so the first broadcast reports
        // only a real change and not null to the current type.
        currentNetworkType = readNetworkType(appContext);
        receiver = new NetworkChangeReceiver();
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static String getCurrentNetworkType() {
        return currentNetworkType;
    }

    /**
     * The mobile operator's name; null when it cannot be read.
     */
    public static String getCarrierName(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Example: going from wifi to mobile reads "mobile", which differs from "wifi", so it is
        // stored and ("wifi", "mobile") is reported; a repeated broadcast for the same type
        // reports nothing.
        String sourceState = currentNetworkType;
        String newState = readNetworkType(context);
        // readNetworkType never returns null, so comparing from newState cannot throw.
        if (!newState.equals(sourceState)) {
            currentNetworkType = newState;
            ObterexRum.getInstance().onNetworkChange(sourceState, newState);
        }
    }

    private static String readNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Any connected type other than wifi, ethernet included, comes back as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
