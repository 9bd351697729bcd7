/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn): the Google
 * account service of the device. Nobody is there to pick an account on the sign-in screen, so a
 * sign-in is cancelled unless a test's own call has set up the user with setUpUser (not public,
 * so no script reaches it; tests call it by reflection);
 * then the sign-in screen's answer signs that user in, with an id token made for the client id
 * the options asked for.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class GoogleSignIn {

    static final int SIGN_IN_CANCELLED = 12501;

    private static String[] user;
    static GoogleSignInAccount signedIn;
    static GoogleSignInOptions pendingOptions;

    private GoogleSignIn() {
    }

    /** Sets up the Google user that the sign-in screen signs in (a test's own call). */
    static void setUpUser(String id, String displayName, String email, String photoUrl) {
        user = new String[]{id, displayName, email, photoUrl};
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in memory for this process; the real one reads the account stored on the
        // device, so it outlives a restart.
        return signedIn;
    }

    /** The answer of the sign-in screen: the set-up user signed in, or cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInOptions options = pendingOptions;
        if (data == null || user == null || options == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        String idToken = options.serverClientId == null ? null
                : options.serverClientId + "." + user[0] + "." + UUID.randomUUID().toString().replace("-", "");
        signedIn = new GoogleSignInAccount(user[0], user[1], options.email ? user[2] : null, user[3], idToken);
        pendingOptions = null;
        return Task.forResult(signedIn);
    }
}
