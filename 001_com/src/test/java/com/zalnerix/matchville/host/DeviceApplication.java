/*
 * Prepares the device before the game's own onCreate runs. It grants every permission the package
 * requests except those listed in RUNTIME, sets Settings.Secure.ANDROID_ID, and routes binds of
 * BillingService's intent to its component and binder. super.onCreate comes last, so the app's
 * startup already sees the granted permissions, the device id and a bindable billing service.
 */
package com.zalnerix.matchville.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zalnerix.matchville.MatchvilleApplication;

import java.util.Arrays;
import java.util.List;

import standin.billing.BillingService;

/**
 * The game's application as the device installs it (robolectric.properties names it): before the app
 * starts, the device grants the install-time permissions the manifest asks for (INTERNET, BILLING, ...), as
 * Android does; runtime permissions (below) stay to be asked for. The device has an Android id, and its
 * billing service (the stand-in) is there to be bound.
 */
public class DeviceApplication extends MatchvilleApplication {

    /**
     * Requested permissions in this list are not granted at start, so permission checks report
     * them denied until a test or script grants them.
     */
    private static final List<String> RUNTIME = Arrays.asList(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);

    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions has a null array, which is read here as
            // empty.
            for (String permission : info.requestedPermissions == null ? new String[0] : info.requestedPermissions) {
                if (!RUNTIME.contains(permission)) {
                    shadowOf(this).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package ends startup with an unchecked error instead
            // of going on with no permissions granted.
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // This must be registered before super.onCreate, so a bind made during the app's own
        // startup already reaches the billing binder.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                BillingService.bindIntent(), BillingService.COMPONENT, BillingService.binder(this));
        super.onCreate();
    }
}
