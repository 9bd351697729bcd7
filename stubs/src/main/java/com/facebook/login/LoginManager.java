/*
 * Stand-in for Facebook's login (com.facebook.login.LoginManager): the user of the Facebook
 * stand-in's graph (StandinGraph) answers the login, granting what the graph allows of the asked
 * permissions; with no user set up the login is cancelled. The answer comes back through the
 * activity's onActivityResult to the callback registered on the CallbackManager, and a successful
 * login makes the new token current.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandinGraph;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        // The audience is only stored here; the real SDK sends it with the login request.
        this.defaultAudience = defaultAudience;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        final CallbackManagerImpl.ResultHandler handler = CallbackManagerImpl.handler(callback);
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, payload) -> {
                    if (payload instanceof LoginResult) {
                        AccessToken.setCurrentAccessToken(((LoginResult) payload).getAccessToken());
                    }
                    handler.onResult(resultCode, payload);
                });
    }

    /**
     * Read and publish logins do the same here, while the real SDK throws FacebookException when
     * the list holds permissions of the other kind.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        AccessToken token = StandinGraph.logIn(permissions);
        CallbackManagerImpl.deliver(activity, callbackManager, CallbackManagerImpl.LOGIN_REQUEST_CODE,
                token == null ? null : new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
