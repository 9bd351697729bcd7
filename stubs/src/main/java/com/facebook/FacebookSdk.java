/*
 * Stand-in for the Facebook SDK's setup (com.facebook.FacebookSdk): keeps the application context
 * and the app id that the Facebook stand-in's app events are logged under.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Reads no app id from the manifest meta-data, unlike the real SDK.
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
