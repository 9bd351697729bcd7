/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): tells
 * whether the device's Play services host can be used. The stand-ins of this folder are that host
 * on this machine, so it answers SUCCESS (0) for any context it is asked about.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    public static final int SUCCESS = 0;
    public static final int SERVICE_INVALID = 9;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This stub only checks that a context was given, while Play services checks the services
        // installed on the device.
        return context != null ? SUCCESS : SERVICE_INVALID;
    }
}
