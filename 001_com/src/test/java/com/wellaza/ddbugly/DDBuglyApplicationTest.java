/*
 * Checks under Robolectric that starting the application registered a CrashReport initialisation
 * for the application context, carrying the app id, debug flag and strategy values from the
 * manifest. It also checks that DDBugly.reportUserId passes the user id through to CrashReport.
 */
package com.wellaza.ddbugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DDBuglyApplicationTest {

    /** The app's start initialises Bugly from the manifest's meta-data; reportUserId keeps the id. */
    @Test
    public void appStartInitsBuglyFromManifest() {
        CrashReport.Init init = null;
        // The last matching entry wins, and entries without a strategy or made for another context
        // are skipped, so an unrelated init cannot satisfy the assertions.
        for (CrashReport.Init each : CrashReport.getInits()) {
            if (each.strategy != null && each.context == RuntimeEnvironment.getApplication()) {
                init = each;
            }
        }
        assertNotNull(init);
        assertEquals("matchville-bugly", init.appId);
        assertTrue(init.debug);
        assertEquals("com.zalnerix.matchville", init.strategy.getAppPackageName());
        assertEquals("1.0.0", init.strategy.getAppVersion());
        assertEquals("google", init.strategy.getAppChannel());
        assertTrue(init.strategy.isUploadProcess());

        DDBugly.reportUserId("u1");
        assertEquals("u1", CrashReport.getUserId());
    }
}
