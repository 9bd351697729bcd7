/*
 * Robolectric tests for the Facebook social calls made through UnityBridge. StandinGraph sets the
 * signed-in user, the granted permissions and the friends, and records posts and requests. await
 * reads forward from the seen cursor taken in setUp, so each test sees only answers produced after
 * the activity launch. facebookNotSetUp uses reflection to put FBBase's static state back to its
 * unset form.
 */
package com.dravorio.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.facebook.inner.FBBase;
import com.facebook.StandinGraph;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import standin.server.StandinServers;

/** Facebook social through the Facebook stand-in's graph. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeFacebookTest {

    private UnityBridge bridge;
    private int seen;

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        StandinGraph.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Messages from the activity launch stay in the list; seen marks where this test's
        // messages start.
        seen = UnityPlayer.messages.size();
        bridge = new UnityBridge();
        bridge.setGameObjectName("Bridge");
        bridge.initNativeSDK("{\"gameId\":\"1001\"}");
        await("HandleInit");
    }

    @Test
    public void friendsSharesAndRequestsWorkOnTheSignedInUsersGraph() throws Exception {
        StandinGraph.setUser("1001", "Ann", "ann@example.org");
        StandinGraph.allow("user_friends");
        StandinGraph.addFriend("2001", "Bob", true);
        StandinGraph.addFriend("2002", "Cid", false);
        // The avatar size shows up in each friend's avatarUrl as width=64&height=32.
        bridge.setAvatarSize(64, 32);
        bridge.friends(0);
        JSONObject friends = await("HandleFriends");
        assertEquals(0, friends.getInt("code"));
        JSONArray list = friends.getJSONArray("friends");
        // Of the two friends, only the one added with true is listed. The one added with false is
        // still reachable as a request target below.
        assertEquals(1, list.length());
        assertEquals("Bob", list.getJSONObject(0).getString("nickname"));
        assertTrue(list.getJSONObject(0).getString("avatarUrl").endsWith("/2001/picture?width=64&height=32"));
        assertTrue(bridge.isConnected());

        bridge.shareLink(0, "{\"linkUrl\":\"https://example.org/x\",\"quote\":\"q\"}");
        assertEquals(0, await("HandleShareLink").getInt("code"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes and their length go in together; the recorded post reports the bitmap's
        // width of 4.
        bridge.sharePhoto(0, "{\"caption\":\"town\"}", png.toByteArray(), png.size());
        assertEquals(0, await("HandleSharePhoto").getInt("code"));
        assertEquals("https://example.org/x", new JSONObject(StandinGraph.posts().get(0)).getString("url"));
        assertEquals(4, new JSONObject(StandinGraph.posts().get(1)).getJSONArray("photos").getJSONObject(0).getInt("width"));
        // Giving only an imageUrl and no bytes answers 41003 here.
        bridge.sharePhoto(0, "{\"imageUrl\":\"https://payment.vendor.example/none.png\"}", null, 0);
        assertEquals(41003, await("HandleSharePhoto").getInt("code"));

        // filterType 2 sends the request only to the friend added with false, and the data string
        // passes through unchanged.
        bridge.request(0, "{\"title\":\"t\",\"message\":\"m\",\"data\":\"life\",\"filterType\":2}");
        assertEquals(0, await("HandleRequest").getInt("code"));
        JSONObject request = new JSONObject(StandinGraph.requests().get(0));
        assertEquals("[\"2002\"]", request.getJSONArray("to").toString());
        assertEquals("life", request.getString("data"));

        bridge.disconnect();
        assertFalse(bridge.isConnected());
    }

    @Test
    public void invitesAndRequestsAnswerBeforeFacebookIsSetUpAndGoToTheRecipientsGiven() throws Exception {
        // The reset is repeated before each call so that both invite and request start from the
        // unset state, and each answers 41002.
        facebookNotSetUp();
        bridge.invite(0, "{\"title\":\"t\",\"message\":\"m\"}");
        assertEquals(41002, await("HandleInvite").getInt("code"));
        facebookNotSetUp();
        bridge.request(0, "{\"title\":\"t\",\"message\":\"m\"}");
        assertEquals(41002, await("HandleRequest").getInt("code"));

        StandinGraph.setUser("1001", "Ann", null);
        StandinGraph.addFriend("2001", "Bob", true);
        StandinGraph.addFriend("2002", "Cid", true);
        // Called on PZPlatform directly with an explicit recipient list, the request goes only to
        // 2002, even though both friends were added with true.
        PZPlatform.getInstance().request("t", "m", "life", Arrays.asList("2002"), 0, null);
        assertEquals("[\"2002\"]", new JSONObject(StandinGraph.requests().get(0)).getJSONArray("to").toString());
    }

    /** The Facebook SDK as a new process has it, before any init set it up. */
    private static void facebookNotSetUp() throws Exception {
        // Both fields are static, so null is passed as the target. The unset state is initialized
        // set to false together with a null mCallbackManager.
        Field initialized = FBBase.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field callbackManager = FBBase.class.getDeclaredField("mCallbackManager");
        callbackManager.setAccessible(true);
        callbackManager.set(null, null);
    }

    @Test
    public void friendsNeedASignedInUserWhoGrantsTheFriendsPermission() throws Exception {
        bridge.friends(0);
        // Without a signed-in user the answer is 41002. With a user who has not been granted
        // allow("user_friends") it is 41007.
        assertEquals(41002, await("HandleFriends").getInt("code"));
        StandinGraph.setUser("1001", "Ann", null);
        bridge.friends(0);
        assertEquals(41007, await("HandleFriends").getInt("code"));
    }

    private JSONObject await(String method) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                while (seen < UnityPlayer.messages.size()) {
                    // The cursor moves past every message it reads, matching or not. An answer
                    // that arrives before the one being awaited is therefore skipped and cannot be
                    // awaited later.
                    String message = UnityPlayer.messages.get(seen++);
                    if (message.startsWith("Bridge." + method + "(")) {
                        // method.length() + 8 skips "Bridge." (7 characters) and "(". For
                        // HandleFriends, which is 13 characters long, the JSON starts at index 21.
                        return new JSONObject(message.substring(method.length() + 8, message.length() - 1));
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + method);
    }
}
