/*
 * Shared base for the Facebook features: it starts the Facebook SDK once, obtains a usable access
 * token, and passes login outcomes to the subclass through handleLoginFinish. The initialized
 * flag, callback manager, cached token and avatar size are static, so all subclass singletons
 * share them. Callers run initialize first, then acquireValidAccessToken. A login started there
 * finishes only after the activity forwards onActivityResult here. Results use code 0 for success,
 * 41001 for error, 41002 for cancel and 41004 when initialization has not run.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public abstract class FBBase {
    protected static final String TAG = "pz_facebook";

    protected static boolean initialized = false;
    private LoginManager loginManager;
    protected static int avatarWidth = 50;
    protected static int avatarHeight = 50;
    protected static AccessToken mAccessToken;
    protected static CallbackManager mCallbackManager;
    /**
     * Keeps the shared token in step when the Facebook SDK changes the current token, for example
     * on logout. It reports only while tracking, and initialize starts tracking.
     */
    AccessTokenTracker mAccessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
            mAccessToken = newToken;
        }
    };

    /**
     * These fields are static, so the size applies to the picture field of every later friend or
     * profile request; for example, 50 by 50 gives picture.width(50).height(50).
     */
    public void setAvatarSize(int width, int height){
        avatarWidth = width;
        avatarHeight = height;
    }

    /**
     * Receives the outcome of a login started in acquireValidAccessToken; on success it stores the
     * new token in the shared field before reporting it.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            mAccessToken = loginResult.getAccessToken();
            Log.d(TAG, "facebook login success.");

            handleLoginFinish(0, "Facebook login successful !", mAccessToken);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook login cancel.");
            handleLoginFinish(41002, "Facebook login cancel.", null);
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "Facebook login error. error=" + error);
            handleLoginFinish(41001, "Facebook login failed. cause=" + error.getCause(), null);
        }
    };

    /**
     * Because the flag is static, only the first call across all subclass instances runs the
     * setup; later calls just log a warning and reuse the shared callback manager and token.
     * Reading the current token lets a session cached from an earlier run count as already logged
     * in.
     */
    public synchronized void initialize(Activity activity) {
        if (!initialized) {
            Log.d(TAG, "Execute init method.");
            FacebookSdk.sdkInitialize(activity.getApplicationContext());

            if (!mAccessTokenTracker.isTracking()) {
                mAccessTokenTracker.startTracking();
            }

            mCallbackManager = CallbackManager.Factory.create();
            mAccessToken = AccessToken.getCurrentAccessToken();
            initialized = true;
        } else {
            Log.w(TAG, "facebook SDK initialized.");
        }
    }


    // 取有效的 Token, 如果本地有缓存直接返回，否则登陆获取
    protected void acquireValidAccessToken(Activity activity, Boolean needFriendsPermissions, boolean forceReLogIn) {
        if (!FBBase.initialized) {
            Log.d(TAG, "Call initialization first, then perform the operation.");
            handleLoginFinish(41004, "Facebook: missing init SDK", null);
        } else {
            mAccessToken = AccessToken.getCurrentAccessToken();

            // The result of a login started here arrives later through mFacebookCallback, not from
            // this call.
            if (mAccessToken == null || forceReLogIn) {
                Log.d(TAG, "mAccessToken is null or force reLogin, execute logInWithReadPermissions method.");
                Log.d(TAG, "mActivity=" + activity);

                loginManager = LoginManager.getInstance();
                loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK); // 用户未安装Facebook时使用Web形式登录
                loginManager.registerCallback(mCallbackManager, mFacebookCallback);

                if (needFriendsPermissions) {
                    loginManager.setDefaultAudience(DefaultAudience.FRIENDS); // 适用于邀请好友
                    loginManager.logInWithReadPermissions(activity, Arrays.asList("user_friends")); // 允许授权好友
                } else {
                    loginManager.setDefaultAudience(DefaultAudience.ONLY_ME);
                    loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile")); // 允许授权个人资料
                }
            }
            else {
                Log.d(TAG, "Current mAccessToken="+ mAccessToken + ", permissions=" + mAccessToken.getPermissions());

                if (needFriendsPermissions) {
                    // If a cached token lacks the friends permission, this forces one new login
                    // asking for user_friends; the forced call takes the login branch, so it
                    // recurses no further.
                    if (!mAccessToken.getPermissions().contains("user_friends")) {
                        // 缺少好友权限时强制重新登陆
                        acquireValidAccessToken(activity, true, true);
                    } else {
                        handleLoginFinish(0, "Facebook login successful !", mAccessToken);
                    }
                } else {
                    handleLoginFinish(0, "Facebook login successful !", mAccessToken);
                }
            }
        }
    }

    protected abstract void handleLoginFinish(int errcode, String errmsg, AccessToken token);

    /**
     * 该方法必须在activity中的方法onActivityResult()中执行
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before initialize runs there is no callback manager, so login and dialog results are
        // dropped.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 1. 停止追踪登陆Facebook AccessToken
     * 2. 注销，如果用户登陆成功后需要手动注销以清除缓存 AccessToken
     */
    public synchronized void release() {
        if (mAccessTokenTracker != null)
            mAccessTokenTracker.stopTracking();

        // loginManager is set only after this instance has started a login, so an instance that
        // reused a cached token does not log out here.
        if (loginManager != null)
            loginManager.logOut();
    }
}
