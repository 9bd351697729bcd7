/*
 * Checks two results of app start: the channel values PZChannelConfig reads from its asset, and
 * that ids from the packaged R resolve when a layout is inflated, its views are found and a string
 * is read.
 */
package com.zalnerix.matchville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import com.dravorio.sdk.utils.PZChannelConfig;
import com.zalnerix.matchville.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartReadsChannelConfigAsset() {
        PZChannelConfig config = PZChannelConfig.getInstance();
        assertEquals("google", config.getPackageChannel());
        assertEquals("matchville-rum-debug", config.getAppId_RUM_Debug());
        assertEquals("matchville-bugly", config.getAppId_BLY());
    }

    @Test
    public void givenResourceIdsResolveInThePackagedTable() {
        // A null parent is enough for the lookup, and either id failing to resolve makes
        // findViewById return null and fails the assertion that follows.
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.pz_notification, null);
        assertNotNull(view.findViewById(R.id.background));
        assertNotNull(view.findViewById(R.id.message));
        assertEquals("fb100000000000001", RuntimeEnvironment.getApplication().getString(R.string.fb_login_protocol_scheme));
    }
}
