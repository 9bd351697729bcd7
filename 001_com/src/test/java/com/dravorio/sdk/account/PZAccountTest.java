/*
 * Robolectric tests that drive the account flow through UnityBridge the way Unity calls it and
 * read each result back from the messages UnityPlayer collects. setUp launches MainActivity so
 * PZPlatform receives its lifecycle, then initialises with offline login enabled and waits for
 * HandleInit. Every call answers asynchronously, so each test pairs a bridge call with await on
 * the matching Handle message; user additionally requires code 0 and unwraps the user object.
 */
package com.dravorio.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.unity.UnityBridge;
import com.facebook.AccessToken;
import com.facebook.StandinGraph;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandinServers;

/** The account calls against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PZAccountTest {

    private UnityBridge bridge;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        StandinGraph.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The list is locked because background requests append to it. Clearing it drops the
        // messages from the activity launch, so await sees only this test's messages.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        bridge = new UnityBridge();
        bridge.setGameObjectName("Bridge");
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"offlineEnable\":true}");
        await("HandleInit");
    }

    /** The Unity message {@code method}, waiting for the background request. */
    static JSONObject await(String method) throws Exception {
        // Messages have the form Bridge.<method>(<json>). For HandleLogin the prefix is
        // "Bridge.HandleLogin(", and the JSON is everything after that prefix except the closing
        // parenthesis.
        String prefix = "Bridge." + method + "(";
        for (int i = 0; i < 500; i++) {
            // Each round runs queued main-looper work and then scans the list. 500 rounds with 20
            // ms sleeps give roughly ten seconds before the assertion error.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith(prefix)) {
                        // The match is removed rather than skipped over, so unrelated messages
                        // stay and a later await for the same method gets the next answer. The
                        // loop returns right after the removal.
                        UnityPlayer.messages.remove(message);
                        return new JSONObject(message.substring(prefix.length(), message.length() - 1));
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }

    private JSONObject user(String method) throws Exception {
        JSONObject answer = await(method);
        // The whole answer is used as the failure message, so a non-zero code shows everything the
        // server sent.
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer.getJSONObject("user");
    }

    @Test
    public void loginGivesTheDeviceAccountEachTime() throws Exception {
        bridge.login();
        JSONObject first = user("HandleLogin");
        assertFalse(first.getString("userId").isEmpty());
        assertEquals(bridge.getClientId(), first.getString("clientId"));
        assertTrue(first.getLong("createTime") > 0);
        bridge.login();
        JSONObject second = user("HandleLogin");
        // Logging in twice on one device keeps the userId but issues a fresh token each time.
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertNotEquals(first.getString("token"), second.getString("token"));
    }

    @Test
    public void resetAccountGivesANewAccountThatLaterLoginsKeep() throws Exception {
        bridge.login();
        String old = user("HandleLogin").getString("userId");
        bridge.resetAccount();
        String reset = user("HandleResetAccount").getString("userId");
        // resetAccount must hand out a different userId, and the next login must return that new
        // id rather than the original.
        assertNotEquals(old, reset);
        bridge.login();
        assertEquals(reset, user("HandleLogin").getString("userId"));
    }

    @Test
    public void offlineLoginGivesTheStoredUserOnlyWhenEnabled() throws Exception {
        bridge.login();
        String userId = user("HandleLogin").getString("userId");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next login take the offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.login();
        JSONObject offline = await("HandleLogin");
        // With offline enabled, the answer carries code 20000 but still includes the user stored
        // by the earlier online login.
        assertEquals(20000, offline.getInt("code"));
        assertEquals(userId, offline.getJSONObject("user").getString("userId"));
        // Re-initialising with offlineEnable false while the network is still off changes the
        // answer to the same login to code 9999.
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"offlineEnable\":false}");
        bridge.login();
        assertEquals(9999, await("HandleLogin").getInt("code"));
    }

    @Test
    public void facebookAccountBindsSwitchesLogsInAndUnbinds() throws Exception {
        bridge.login();
        String userId = user("HandleLogin").getString("userId");
        bridge.bindAccount(PZType.TYPE_FACEBOOK);
        assertEquals(41002, await("HandleBindAccount").getInt("code"));
        StandinGraph.setUser("fb42", "Ann Lee", "ann@example.org");
        bridge.bindAccount(PZType.TYPE_FACEBOOK);
        JSONObject bound = user("HandleBindAccount");
        assertEquals("fb42", bound.getJSONObject("facebook").getString("openId"));
        assertTrue(bridge.isBound());

        // After the reset the device holds a new, unbound account. Switching or social login with
        // the same Facebook id must bring back the first account.
        bridge.resetAccount();
        user("HandleResetAccount");
        assertFalse(bridge.isBound());
        bridge.switchAccount(PZType.TYPE_FACEBOOK);
        assertEquals(userId, user("HandleSwitchAccount").getString("userId"));
        bridge.socialLogin(PZType.TYPE_FACEBOOK);
        assertEquals(userId, user("HandleSocialLogin").getString("userId"));
        assertTrue(bridge.isBound());

        bridge.unbindAccount(PZType.TYPE_FACEBOOK);
        // Unbinding leaves an empty facebook object in the user instead of removing the key.
        assertEquals(0, user("HandleUnbindAccount").getJSONObject("facebook").length());
        assertFalse(bridge.isBound());
    }

    @Test
    public void bindingAFacebookAccountBoundElsewhereFailsAndLogsOutOfFacebook() throws Exception {
        StandinGraph.setUser("fb77", "Bo", "bo@example.org");
        bridge.login();
        user("HandleLogin");
        bridge.bindAccount(PZType.TYPE_FACEBOOK);
        user("HandleBindAccount");
        bridge.resetAccount();
        user("HandleResetAccount");
        // This second bind comes from the reset account while the Facebook id is still tied to the
        // first account, so the answer carries the Facebook id but no userId.
        bridge.bindAccount(PZType.TYPE_FACEBOOK);
        JSONObject refused = await("HandleBindAccount");
        assertEquals(20013, refused.getInt("code"));
        assertFalse(refused.getJSONObject("user").has("userId"));
        assertEquals("fb77", refused.getJSONObject("user").getJSONObject("facebook").getString("openId"));
        // The refusal also clears the Facebook access token.
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void logoutKeepsTheStoredUserAndEnterGameKeepsThePlayer() throws Exception {
        bridge.login();
        String userId = user("HandleLogin").getString("userId");
        bridge.logout();
        assertEquals(0, await("HandleLogout").getInt("code"));
        // getOfflineUser still returns the logged-out user's JSON, so logout keeps the stored
        // account.
        assertEquals(userId, new JSONObject(bridge.getOfflineUser()).getString("userId"));
        bridge.enterGame("{\"playerId\":\"p7\",\"serverId\":\"s2\",\"level\":\"3\"}");
        // enterGame's playerId and serverId become PZPlatform's current player. The level field is
        // sent but not checked.
        assertEquals("p7", PZPlatform.getInstance().getPlayer().getPlayerId());
        assertEquals("s2", PZPlatform.getInstance().getPlayer().getServerId());
    }
}
