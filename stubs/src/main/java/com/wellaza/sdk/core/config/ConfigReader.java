/*
 * Stand-in for the channel SDK core's config reader (com.wellaza.sdk.core.config.ConfigReader): the
 * channel's settings are the app's manifest meta-data, read through the package manager.
 */
package com.wellaza.sdk.core.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.wellaza.sdk.core.util.LogUtil;

public class ConfigReader {

    protected final Context mContext;

    public ConfigReader(Context context) {
        mContext = context;
    }

    public Bundle getInitConfig() {
        return read("init");
    }

    public Bundle getPayConfig() {
        return read("pay");
    }

    private Bundle read(String what) {
        Bundle config = new Bundle();
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                config.putAll(info.metaData);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ConfigReader", e.toString());
        }
        LogUtil.d("ConfigReader", what + " config read: " + config.keySet());
        return config;
    }
}
