/*
 * Starts Bugly in the Application's onCreate, reading the app id and debug flag from manifest
 * meta-data.
 */
package com.wellaza.ddbugly;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DDBuglyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String buglyAppId = appInfo.metaData.getString("BUGLY_APPID");
            boolean isDebug = appInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            // The channel is fixed here; a missing BUGLY_ENABLE_DEBUG key reads as false.
            String channelName = "google";

            DDBugly.init(this, buglyAppId, channelName, isDebug);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
