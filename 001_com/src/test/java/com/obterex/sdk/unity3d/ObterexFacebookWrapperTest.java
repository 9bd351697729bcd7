/*
 * Drives ObterexFacebookWrapper end to end, with StandinGraph supplying Facebook data and
 * PassportServer the game accounts. setUp installs the SDK, opens an account session and names the
 * Unity objects Sdk, Acc and Fb, waiting for each step's Unity message before the next. The main
 * test first logs Fay in alone to get her an fpid, then logs in Eve with Fay and Gus as friends.
 * That leaves the friend-to-fpid lookup exactly one friend with an account. It then covers user
 * data, a passport failure, game requests, photo sharing and purchase logging. The second test
 * shows the answers when no Facebook user is set.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.await;
import static com.obterex.sdk.ObterexTestState.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.StandinGraph;
import com.obterex.sdk.ObterexTestState;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.PassportServer;
import standin.server.StandinServers;

/** Facebook social through ObterexFacebookWrapper, on the Facebook stand-in's graph and the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObterexFacebookWrapperTest {

    /**
     * Kept for the test body, which installs the Facebook app on it and writes the shared image
     * into its cache directory.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        // StandinGraph is driven through static calls, so its users, friends, posts and purchases
        // are cleared before each test, like ObterexTestState.
        StandinGraph.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        await("Sdk.OnObterexSdkInstallSuccess");
        ObterexAccountWrapper.setGameObject("Acc");
        ObterexAccountWrapper.openSession();
        await("Acc.OnAccountOpenSession");
        ObterexFacebookWrapper.setGameObject("Fb");
    }

    @Test
    public void friendsRequestsSharesAndPurchasesOfTheSignedInUser() throws Exception {
        StandinGraph.setUser("501", "Fay", null);
        ObterexAccountWrapper.login(2);
        // Fay logs in once only so the passport side holds an fpid for uid 501; that fpid is the
        // one later returned for Eve's friend list.
        String fayFpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");

        StandinGraph.setUser("500", "Eve", "eve@example.org");
        StandinGraph.allow("user_friends");
        StandinGraph.addFriend("501", "Fay", true);
        StandinGraph.addFriend("502", "Gus", false);
        StandinGraph.installFacebookApp(activity);
        ObterexAccountWrapper.login(2);
        await("Acc.OnAccountLoginSuccess");

        ObterexFacebookWrapper.getUserData();
        JSONObject user = json(await("Fb.OnFacebookGetUserDataSuccess"));
        assertEquals("500", user.getString("uid"));
        assertEquals("eve@example.org", user.getString("email"));
        // Every passport request now gets 503 with an empty body, so the friend lookup must fail
        // with errorCode 2107. The finally block re-registers PassportServer's routes even when
        // the assertion fails, so the next call reaches a working passport again.
        StandinServers.route("passport.gamevendor.example", "/client_api.php", exchange -> StandinServers.respond(exchange, 503, ""));
        try {
            ObterexFacebookWrapper.getFpUsersByFBFriends();
            assertEquals(2107, json(await("Fb.OnFacebookGetGameFriendsFpidError")).getInt("errorCode"));
        } finally {
            PassportServer.register();
        }
        ObterexFacebookWrapper.getFpUsersByFBFriends();
        // body() strips the callback name and its parentheses, leaving a JSON array of friend
        // entries.
        JSONArray fpUsers = new JSONArray(body(await("Fb.OnFacebookGetGameFriendsFpid(")));
        // Only Fay, who logged in before, maps to an fpid; Gus has none, so the array holds one
        // entry.
        assertEquals(1, fpUsers.length());
        assertEquals(fayFpid, new JSONObject(fpUsers.getString(0)).getString("fpid"));
        assertTrue(fpUsers.get(0) instanceof JSONObject); // the same form as a call served from the cache

        ObterexFacebookWrapper.sendGameRequest("hi");
        // The request goes to both friends, not only those with fpids: 501 and 502, in the order
        // they were added.
        assertEquals("[\"501\",\"502\"]", json(await("Fb.OnFacebookSendGameRequestSuccess")).getJSONArray("platform_ids").toString());
        // shareImage takes a file path, so a real 5x4 PNG is written to the activity's cache
        // directory first.
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The two middle arguments are empty strings; only the caption and the image reach the
        // checks below.
        ObterexFacebookWrapper.shareImage("cap", "", "", image.getPath());
        String postId = json(await("Fb.OnFacebookShareSuccess")).getString("post_id");
        // reset in setUp leaves posts() empty, so the first post is the one just shared and must
        // carry the id sent to Unity.
        JSONObject post = new JSONObject(StandinGraph.posts().get(0));
        assertEquals(postId, post.getString("id"));
        assertEquals("cap", post.getJSONArray("photos").getJSONObject(0).getString("caption"));
        ObterexFacebookWrapper.logPurchase("1.99", "USD", "{\"sku\":\"gem\"}");
        // The purchase is recorded with the app id g1-fb-app, amount and currency as the strings
        // passed, and params as a JSON object rather than text.
        assertEquals("{\"app_id\":\"g1-fb-app\",\"amount\":\"1.99\",\"currency\":\"USD\",\"params\":{\"sku\":\"gem\"}}",
                StandinGraph.purchases().get(0));
    }

    @Test
    public void withNoFacebookUserTheLoginIsCancelled() throws Exception {
        // No StandinGraph user is set in this test, so the permission request answers false and
        // getUserData fails with errorCode 2100.
        ObterexFacebookWrapper.askFriendsPermission();
        assertEquals("false", body(await("Fb.OnFacebookAskFriendsPermission(")));
        ObterexFacebookWrapper.getUserData();
        assertEquals(2100, json(await("Fb.OnFacebookGetUserDataError")).getInt("errorCode"));
        // The failed calls leave no post behind.
        assertTrue(StandinGraph.posts().isEmpty());
    }

    /**
     * Expects the form Name.Method(payload); with no '(' indexOf gives -1, so the text from index
     * 0 without its last character comes back.
     */
    private static String body(String message) {
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }
}
