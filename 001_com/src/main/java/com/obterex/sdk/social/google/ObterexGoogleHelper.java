/*
 * Drives Google Sign-In for the social module. initialize builds a sign-in client that asks for an
 * ID token and email using the configured client ID, and restores any account already signed in.
 * login saves the callback and opens the sign-in screen. The result comes back through
 * onActivityResult, and handleSignInResult turns the account into a SocialUser or an error for
 * that saved callback. initialize must run before login.
 */
package com.obterex.sdk.social.google;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

/**
 * Singleton that ObterexSocial obtains by reflection through getInstance. Tracks one Google
 * account and one pending login callback.
 */
public class ObterexGoogleHelper extends BaseSocialHelper {

    private static final String LOG_TAG = ObterexGoogleHelper.class.getSimpleName();

    /**
     * ObterexSocial forwards every activity result to all helpers, so this code picks out results
     * that belong to this helper.
     */
    private static final int RC_GET_TOKEN = 9002;

    public static ObterexGoogleHelper getInstance() {
        return instance;
    }

    private static final ObterexGoogleHelper instance = new ObterexGoogleHelper();

    /**
     * Created in initialize; login uses it without a null check, while logout checks for null.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set from the last signed-in account at initialize, replaced after each sign-in, and cleared
     * by logout; isUserLoggedIn reads only this field.
     */
    private GoogleSignInAccount mAccount;
    /**
     * Only the latest callback is kept, so a second login before the first result arrives replaces
     * the first.
     */
    private ObterexCallback loginCallback;
    private String clientId;
    private SocialUser user;

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Guarded by the initialized flag, so later calls with a different config are ignored.
        if (!isHelperInitialized()) {
            // getString throws if "client_id" is missing, which leaves the helper uninitialized.
            clientId = config.getString("client_id");
            // The check only logs, so an ID without the expected suffix is still used to build the
            // client.
            validateServerClientID(clientId);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(ContextUtils.getCurrentActivity(), gso);
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity());
            helperConfig = config;
            helperInitialized = true;
        }

    }

    @Override
    public String getPlatformName() {
        return "google";
    }

    @Override
    public void login(final ObterexCallback callback) {
        loginCallback = callback;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The request code lets onActivityResult tell this result apart from the others forwarded
        // to every helper.
        ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    @Override
    public void logout() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mAccount = null;
        } else {
            LogUtil.d(LOG_TAG, "Google SignIn logout fail");
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        return mAccount != null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GET_TOKEN) {
            // The account passed to handleSignInResult comes from the sign-in screen's result. That
            // listener is bound to the current activity.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(ContextUtils.getCurrentActivity(), new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    handleSignInResult(task);
                }
            });
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, so the success path below runs
            // only with a real account.
            mAccount = completedTask.getResult(ApiException.class);

            String id = mAccount.getId();
            String name = mAccount.getDisplayName();
            String email = mAccount.getEmail();
            // No gender comes from the Google account, so SocialUser always gets null here.
            String gender = null;

            Uri photo = mAccount.getPhotoUrl();
            String accessToken = mAccount.getIdToken();
            // A missing photo URL is passed as null instead of the string "null".
            user = new SocialUser(id, photo != null ? photo.toString() : null, name, gender, email, accessToken);
            LogUtil.d(LOG_TAG, "Google Plus Login Success" + " user.toJson = " + user.toJson());
            loginCallback.onSuccess(user.toJson());
        } catch (ApiException e) {
            Log.e(LOG_TAG, "signInResult:failed code=" + e.getStatusCode());
            Log.e(LOG_TAG, "signInResult:failed msg=" + e.getMessage());
            ObterexError error = ObterexError.GoogleConnectionFailed;
            // The extra is the numeric status code as a string, so the caller can tell failure
            // causes apart.
            error.setExtra(String.valueOf(e.getStatusCode()));
            loginCallback.onError(error);
        }
    }

    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        // Trimmed first, so surrounding whitespace in the configured ID does not fail the suffix
        // check.
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            Log.e(LOG_TAG, message);
        }
    }
}
