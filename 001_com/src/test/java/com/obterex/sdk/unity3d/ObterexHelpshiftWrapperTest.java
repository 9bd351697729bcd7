/*
 * Checks ObterexHelpshiftWrapper's unread-count reporting, the conversation and FAQ screens it
 * starts, and that a game with an empty support app key starts none. The first test installs g1
 * and logs in u7. It updates the user info before any screen opens, since the metadata and tags
 * read from it. Support.receiveReply seeds one unread reply, and screens are read back as intents
 * started on the activity shadow. The second test registers g2 with the config server and blanks
 * its helpshift_app_key before installing.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.helpshift.support.Support;
import com.obterex.sdk.ObterexTestState;
import com.zalnerix.matchville.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.server.ObterexConfigServer;

/** The unread count from the support service, the conversation and FAQ screens with the user's metadata. */
@RunWith(RobolectricTestRunner.class)
public class ObterexHelpshiftWrapperTest {

    @Test
    public void unreadCountAndConversation() throws Exception {
        ObterexTestState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        ObterexSdkWrapper.logUserLogin("u7");
        // Server s1 and these values feed the metadata and the tags checked below, such as vip2.
        ObterexSdkWrapper.logUserInfoUpdate("s1", "u7", "Ann", "5", "2", true);
        ObterexHelpshiftWrapper.setGameObject("Help");
        ObterexHelpshiftWrapper.setDelegate();
        Support.receiveReply("Hello Ann");

        // The reply seeded above comes back as a count of one, sent as a string.
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(true);
        assertTrue(waitFor(() -> sent("Help.DidReceiveUnreadMessagesCount({\"hsMessagesCount\":\"1\"})")));
        ObterexHelpshiftWrapper.showConversation();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals("conversation", screen.getStringExtra("screen"));
        // The tags are the language name from the default locale, then the paid and vip tags.
        assertEquals("[English, Paid User, vip2]", screen.getStringExtra("tags"));
        assertTrue(screen.getStringExtra("metadata").contains("Game Server ID=s1"));
        Locale deviceLocale = Locale.getDefault();
        // Only the first tag follows the locale; finally restores the device locale, so later code
        // sees it unchanged even if the assertion fails.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        try {
            ObterexHelpshiftWrapper.showConversation();
            assertEquals("[Simplified Chinese, Paid User, vip2]", shadowOf(activity).getNextStartedActivity().getStringExtra("tags"));
        } finally {
            Locale.setDefault(deviceLocale);
        }
        ObterexHelpshiftWrapper.showFAQs();
        Intent faqs = shadowOf(activity).getNextStartedActivity();
        // The FAQ screen is started with three flows in this order.
        assertEquals("faqs/[Payment, Account, Other]", faqs.getStringExtra("screen") + "/" + faqs.getStringExtra("flows"));
    }

    @Test
    public void aGameWhoseSupportInstallFailsOpensNoScreen() throws Exception {
        // The config server must know g2 before install asks for its config, and its helpshift
        // section gets an empty app key.
        ObterexConfigServer.addGame("g2", "g2-secret-key", "g2.global.sandbox", "g2-bi-key", "g2-rum", "g2-rum-key");
        ObterexConfigServer.gameConfig("g2").getJSONObject("helpshift").put("helpshift_app_key", "");
        ObterexTestState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g2", "g2-secret-key", "sandbox");
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        ObterexSdkWrapper.logUserLogin("u8");
        ObterexHelpshiftWrapper.showConversation();
        // With the support install failed, showConversation starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
