package com.zalnerix.matchville.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalnerix.matchville.MatchvilleApplication;

/**
 * The game's application as the device installs it (robolectric.properties names it): the device grants
 * the permissions the manifest asks for before the app starts, as Android grants install-time permissions.
 * Those in the manifest (INTERNET, ACCESS_NETWORK_STATE, BILLING, FOREGROUND_SERVICE) are all install-time.
 */
public class DeviceApplication extends MatchvilleApplication {

    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(this).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
