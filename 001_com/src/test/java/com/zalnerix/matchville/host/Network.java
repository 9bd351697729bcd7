/*
 * Simulates the network going off and on. set stores the given NetworkInfo as the
 * ConnectivityManager's active network, with null meaning none, then sends CONNECTIVITY_ACTION and
 * idles the main looper, so registered receivers run before the caller continues. on reports a
 * connected Wi-Fi network.
 */
package com.zalnerix.matchville.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The person at the device turning its network off and on (for scripts and tests): the
 * connectivity the Android host reports changes and the system's CONNECTIVITY_CHANGE broadcast
 * goes out, as on a device.
 */
public final class Network {

    private Network() {
    }

    public static void off() {
        set(null);
    }

    public static void on() {
        set(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private static void set(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        // The state is stored before the broadcast goes out, so receivers that query connectivity
        // see the new value.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // delivered at once, as on a device, before whatever the person does next
        shadowOf(Looper.getMainLooper()).idle();
    }
}
