/*
 * Exercises the SDK's account flows through ObterexAccountWrapper, the calls Unity makes, and
 * checks the callbacks sent to the game object "Acc" and the windows shown. setUp resets the
 * static state, empties the account window list, builds the activity, installs the SDK for game g1
 * in the sandbox setting and opens a session. It waits for each callback in turn, since each step
 * needs the one before. Tests drive the windows through click and type, which idle the main looper
 * and then find a view by resource name in the latest dialog. Emails and social ids include
 * System.nanoTime() so they differ from those of other tests.
 */
package com.obterex.sdk.account;

import static com.obterex.sdk.ObterexTestState.await;
import static com.obterex.sdk.ObterexTestState.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.StandinGraph;
import com.obterex.sdk.ObterexTestState;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.utils.ResourceUtils;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The account calls through ObterexAccountWrapper, as Unity calls it, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObterexAccountTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        // The account windows of an earlier test are gone with its activity.
        Field windows = WindowManager.class.getDeclaredField("windows");
        // WindowManager is a singleton, so its private windows list is reached through reflection
        // and emptied in place.
        windows.setAccessible(true);
        ((List<?>) windows.get(WindowManager.getInstance())).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
        // The install result arrives as a message. It is awaited so the account calls that follow
        // run against an installed SDK.
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        await("Sdk.OnObterexSdkInstallSuccess");
        ObterexAccountWrapper.setGameObject("Acc");
        // The open-session callback is awaited as well, so every test starts from an opened
        // session.
        ObterexAccountWrapper.openSession();
        await("Acc.OnAccountOpenSession");
    }

    @Test
    public void guestLoginFromTheLoginWindowThenWelcomeAndLogout() throws Exception {
        ObterexAccountWrapper.login();
        // login() with no type opens the login window, and its express button logs in as a guest.
        click("dd__account_express_login_button");
        JSONObject session = json(await("Acc.OnAccountLoginSuccess"));
        assertFalse(session.getString("fpid").isEmpty());
        assertFalse(session.getString("session_key").isEmpty());
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        // The login window is closed once the login has succeeded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The welcome popup comes up after a delay, so 2.1 s of looper time pass before the latest
        // popup is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(welcome.isShowing());
        // With no social name, the welcome text shows the fpid.
        assertEquals("Welcome, " + session.getString("fpid") + "!", ((TextView) welcome.getContentView()
                .findViewById(id("fp__account_login_welcome_msg"))).getText().toString());

        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
    }

    @Test
    public void welcomeShowsASocialNameWithADollarSign() throws Exception {
        StandinGraph.reset();
        // The Facebook user gets a unique id and the name "Ca$h". login(2) logs in with it, and
        // the welcome text shows that name with its dollar sign unchanged, followed by
        // "(Facebook)".
        StandinGraph.setUser(String.valueOf(System.nanoTime()), "Ca$h", null);
        ObterexAccountWrapper.login(2);
        await("Acc.OnAccountLoginSuccess");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Welcome, Ca$h (Facebook)!", ((TextView) welcome.getContentView()
                .findViewById(id("fp__account_login_welcome_msg"))).getText().toString());
    }

    @Test
    public void emailRegisterThenLoginAndAWrongPassword() throws Exception {
        String email = "reg" + System.nanoTime() + "@b.c";
        ObterexAccountWrapper.registerWithEmail(email, "secret1");
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");

        ObterexAccountWrapper.loginWithEmail(email, "secret2");
        // A wrong password gives error 1105 in OnAccountLoginError. The right password then logs
        // in the same fpid that registration made.
        assertEquals(1105, json(await("Acc.OnAccountLoginError")).getInt("errorCode"));
        ObterexAccountWrapper.loginWithEmail(email, "secret1");
        JSONObject session = json(await("Acc.OnAccountLoginSuccess"));
        assertEquals(fpid, session.getString("fpid"));
        assertEquals(email, session.getString("email"));
        // the account stays, as a guest one, without the email it was logged in with
        ObterexAccountWrapper.unbind(1);
        assertEquals("express", json(await("Acc.OnAccountUnbindAccountSuccess")).getString("account_type"));
    }

    @Test
    public void newExpressAccountGetsANewFpid() throws Exception {
        ObterexAccountWrapper.login(0);
        String first = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");
        // After logout, createNewExpressAccount makes another account instead of returning to the
        // one login(0) gave, so the fpid differs.
        ObterexAccountWrapper.createNewExpressAccount();
        assertNotEquals(first, json(await("Acc.OnAccountLoginSuccess")).getString("fpid"));
    }

    @Test
    public void resetPasswordOfAKnownAndAnUnknownEmail() throws Exception {
        String email = "reset" + System.nanoTime() + "@b.c";
        ObterexAccountWrapper.registerWithEmail(email, "secret1");
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.resetPassword(email);
        // The shorter prefix matches both the success and the error message, so the assertion
        // shows which one came. The success payload is the bare fpid, not JSON, so the whole
        // message is compared instead of passing it to json().
        assertEquals("Acc.OnAccountResetPasswordSuccess(" + fpid + ")", await("Acc.OnAccountResetPassword"));
        ObterexAccountWrapper.resetPassword("nobody" + System.nanoTime() + "@b.c");
        // An email with no account gives error 1110.
        assertEquals(1110, json(await("Acc.OnAccountResetPasswordError")).getInt("errorCode"));
    }

    @Test
    public void bindWithEmailFromTheBindWindow() throws Exception {
        ObterexAccountWrapper.login(0);
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.bind();
        click("fp__account_bind_email_clickable");
        // Pressing bind with the email fields still empty shows the invalid-email toast.
        click("fp__account_bind_with_email_button");
        assertEquals(activity.getString(ResourceUtils.getStringId(activity, "fp__account_error_invalid_email")),
                ShadowToast.getTextOfLatestToast());

        String email = "bind" + System.nanoTime() + "@b.c";
        type("fp__account_email_field", email);
        type("fp__account_password_field", "secret1");
        type("fp__account_confirm_password_field", "secret1");
        // With the fields filled, the email is bound to the account already logged in, so the fpid
        // stays the same.
        click("fp__account_bind_with_email_button");
        JSONObject session = json(await("Acc.OnAccountBindAccountSuccess"));
        assertEquals(fpid, session.getString("fpid"));
        assertEquals(email, session.getString("email"));

        ObterexAccountWrapper.unbind(1);
        await("Acc.OnAccountUnbindAccountSuccess");
        // A second unbind(1), after the email is already gone, fails with error 1110.
        ObterexAccountWrapper.unbind(1);
        assertEquals(1110, json(await("Acc.OnAccountUnbindAccountError")).getInt("errorCode"));
    }

    @Test
    public void bindWindowShowsTheFpidOfTheAccountNowLoggedIn() throws Exception {
        ObterexAccountWrapper.login(0);
        await("Acc.OnAccountLoginSuccess");
        ObterexAccountWrapper.bind();
        // The first bind window is shown while the first account is logged in. The second one,
        // opened after logout and a new account, has to show the new fpid and not the one from
        // before.
        settle();
        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");
        ObterexAccountWrapper.createNewExpressAccount();
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.bind();
        settle();
        assertEquals("ObteRex ID: " + fpid, ((TextView) view("fp__account_fpid")).getText().toString());
    }

    @Test
    public void facebookBindInfoUnbindAndAnAccountAlreadyBound() throws Exception {
        String uid = String.valueOf(System.nanoTime());
        // A unique Facebook uid keeps this binding apart from the ones made by other tests.
        StandinGraph.setUser(uid, "Ann", "ann@b.c");
        ObterexAccountWrapper.login(0);
        await("Acc.OnAccountLoginSuccess");
        ObterexAccountWrapper.bind(2);
        await("Acc.OnAccountBindAccountSuccess");
        ObterexAccountWrapper.getBindSocialInfo();
        // platform_ids lists the Facebook binding as "fb:" followed by the uid.
        assertEquals("fb:" + uid, json(await("Acc.OnAccountGetBindInfoSucess")).getJSONArray("platform_ids").getString(0));

        ObterexAccountWrapper.logout();
        await("Acc.OnAccountLogout");
        ObterexAccountWrapper.createNewExpressAccount();
        await("Acc.OnAccountLoginSuccess");
        ObterexAccountWrapper.bind(2);
        // The Facebook user is already bound to the first account, so binding it to a second one
        // fails with 1109. Unbinding Facebook from this second account, which never had it, fails
        // with 1135.
        assertEquals(1109, json(await("Acc.OnAccountBindAccountError")).getInt("errorCode"));

        ObterexAccountWrapper.unbind(2);
        assertEquals(1135, json(await("Acc.OnAccountUnbindAccountError")).getInt("errorCode"));
    }

    @Test
    public void userCenterClosedReportsTheSession() throws Exception {
        ObterexAccountWrapper.login(0);
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.showUserCenter();
        click("fp__account_close_button");
        // Closing the user center reports the fpid of the session still logged in.
        assertEquals(fpid, json(await("Acc.OnAccountCloseUserCenter")).getString("fpid"));
    }

    @Test
    public void sessionIsRestoredOnTheNextOpen() throws Exception {
        ObterexAccountWrapper.login(0);
        String fpid = json(await("Acc.OnAccountLoginSuccess")).getString("fpid");
        ObterexAccountWrapper.openSession();
        // A second openSession with an account logged in reports is_logged_in true, and also sends
        // a login success for the same fpid.
        assertEquals("Acc.OnAccountOpenSession({\"is_logged_in\":true})", await("Acc.OnAccountOpenSession"));
        assertEquals(fpid, json(await("Acc.OnAccountLoginSuccess")).getString("fpid"));
    }

    // ----- helpers -----

    private int id(String name) {
        // Resource ids are looked up by name at run time through ResourceUtils.
        return ResourceUtils.getId(activity, name);
    }

    private View view(String name) {
        // Only the latest dialog is searched, so the window being driven has to be the one shown
        // last. Both lookups fail with a named message instead of passing null on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no window is shown", dialog);
        View view = dialog.findViewById(id(name));
        assertNotNull("no view " + name, view);
        return view;
    }

    private void click(String name) throws InterruptedException {
        // Settles first, so a window opened by the previous call exists before its view is looked
        // up.
        settle();
        view(name).performClick();
    }

    private void type(String name, String text) throws InterruptedException {
        settle();
        ((EditText) view(name)).setText(text);
    }

    private void settle() throws InterruptedException {
        // Runs only the tasks already due on the main looper. Unlike idleFor, it does not move the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
