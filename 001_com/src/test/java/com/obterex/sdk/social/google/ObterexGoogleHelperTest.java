/*
 * Checks Google sign-in as login type 10 through ObterexAccountWrapper, in one test that first
 * cancels the sign-in screen and then completes it. It first does the same reset, install and
 * session opening as the account tests. Each login then starts the Google sign-in screen for a
 * result from the activity, and answerSignInScreen waits for that screen and sends back a result.
 * The signed-in profile is set through GoogleSignIn's private setUpUser, reached by reflection.
 * The test then checks the session, the access token, the binding info, and that ObterexSocial no
 * longer reports a Google login after logout.
 */
package com.obterex.sdk.social.google;

import static com.obterex.sdk.ObterexTestState.await;
import static com.obterex.sdk.ObterexTestState.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obterex.sdk.ObterexTestState;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in as a social login type, through ObterexAccountWrapper.login(10). */
@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleHelperTest {

    private Activity activity;

    @Test
    public void cancelledWithNoUserThenTheSignedInProfileLogsIntoItsBoundAccount() throws Exception {
        ObterexTestState.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        await("Sdk.OnObterexSdkInstallSuccess");
        ObterexAccountWrapper.setGameObject("Acc");
        ObterexAccountWrapper.openSession();
        await("Acc.OnAccountOpenSession");

        ObterexAccountWrapper.login(10);
        answerSignInScreen(Activity.RESULT_CANCELED, null);
        // A cancelled screen with no data gives error 2402, and the screen's own status is passed
        // on in extra.
        JSONObject error = json(await("Acc.OnAccountLoginError"));
        assertEquals(2402, error.getInt("errorCode"));
        assertEquals("12501", error.getString("extra")); // the sign-in screen's own status: cancelled

        java.lang.reflect.Method setUpUser = GoogleSignIn.class.getDeclaredMethod("setUpUser",
                String.class, String.class, String.class, String.class);
        setUpUser.setAccessible(true);
        // Sets the profile GoogleSignIn hands back: id g-700, name Gail, the email, and null for
        // the last argument.
        setUpUser.invoke(null, "g-700", "Gail", "gail@example.org", null);
        ObterexAccountWrapper.login(10);
        // An empty intent is enough, because the profile comes from GoogleSignIn and not from the
        // result data.
        answerSignInScreen(Activity.RESULT_OK, new Intent());
        JSONObject session = json(await("Acc.OnAccountLoginSuccess"));
        assertEquals("google", session.getString("account_type"));
        assertEquals("google:g-700", session.getString("platform_id"));
        assertEquals("Gail", session.getString("platform_name"));
        // The token kept in ObterexSession starts with the text shown, which ends in the Google id
        // g-700.
        assertTrue(ObterexSession.getInstance().getSnsAccessToken().startsWith("g1-client.apps.googleusercontent.com.g-700."));
        ObterexAccountWrapper.getBindSocialInfo();
        JSONObject bound = json(await("Acc.OnAccountGetBindInfoSucess"));
        assertEquals(session.getString("fpid"), bound.getString("fpid"));
        // The account has exactly one binding, the Google one.
        assertEquals("[\"google:g-700\"]", bound.getJSONArray("platform_ids").toString());

        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");
        Bundle google = new Bundle();
        google.putString("social_type", "google");
        // The Bundle asks ObterexSocial about the Google login only.
        assertFalse(ObterexSocial.getInstance().isUserLoggedIn(google));
    }

    /** Answers the sign-in screen that the login started for a result, as the person would. */
    private void answerSignInScreen(int resultCode, Intent data) throws InterruptedException {
        // Polls until the login has started the screen. peek leaves the screen's intent in place
        // for the get that follows.
        ObterexTestState.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // The result goes to the activity's result handling, as it would after the person answered
        // the screen.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, data);
    }
}
