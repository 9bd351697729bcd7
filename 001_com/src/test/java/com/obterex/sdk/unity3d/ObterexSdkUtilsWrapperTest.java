/*
 * Checks ObterexSdkUtilsWrapper's device queries and permission calls against the Robolectric
 * application, with no SDK install; the activity is set through ContextUtils first. Values return
 * as strings, while the advertising id comes only through a Unity message.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import com.obterex.sdk.ObterexTestState;
import com.obterex.sdk.utils.ContextUtils;
import com.zalnerix.matchville.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** This device's values, its advertising id, its permission answers and requests. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkUtilsWrapperTest {

    @Test
    public void deviceValuesAndPermissions() throws Exception {
        ObterexTestState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContextUtils.setCurrentActivity(activity);
        ObterexSdkUtilsWrapper.setGameObject("Utils");

        // The device name is the build model as reported by Robolectric.
        assertEquals(Build.MODEL, ObterexSdkUtilsWrapper.getDeviceName());
        // The width comes back as a string and must match the activity's display metrics.
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels),
                ObterexSdkUtilsWrapper.getDisplayWidth());
        ObterexSdkUtilsWrapper.getGAID();
        // Only the success message prefix is checked, not the id itself.
        assertTrue(waitFor(() -> sent("Utils.OnObterexSdkUtilsGetGaidSuccess(")));

        // Granting and then denying on the application shadow flips the answer of
        // checkSelfPermission from true to false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(ObterexSdkUtilsWrapper.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(ObterexSdkUtilsWrapper.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        ObterexSdkUtilsWrapper.requestPermissions(Manifest.permission.READ_PHONE_STATE);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
