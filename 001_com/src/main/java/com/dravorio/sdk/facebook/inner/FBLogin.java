/*
 * Logs the user into Facebook and returns their id and token, optionally followed by a Graph
 * request for name, email and avatar. login stores the listener and flag, then asks the base class
 * for a token. The base class calls handleLoginFinish, which either answers at once or runs pickMe
 * and answers from its asynchronous callback. login does not initialize the SDK, so initialize
 * must have run first or the listener gets 41004; profile fetch failures report 41003.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FBLogin extends FBBase {
    private PZFacebookHelper.FBLoginListener mFBLoginListener;
    /**
     * Read when the login finishes, so this flag and the listener hold the settings of the latest
     * login call.
     */
    private boolean mIsGetMeInfo;

    private FBLogin() { }


    public static FBLogin getInstance() {
        return FBLoginHolder.INSTANCE;
    }

    private static class FBLoginHolder {
        private static FBLogin INSTANCE = new FBLogin();
    }

    /**
     * Shortest form: no profile fetch and no friends permission.
     */
    public void login(Activity activity, PZFacebookHelper.FBLoginListener listener) {
        login(activity,false, listener);
    }

    public void login(Activity activity, boolean isGetMeInfo, PZFacebookHelper.FBLoginListener listener) {
        login(activity, isGetMeInfo, false, listener);
    }

    public void login(Activity activity, boolean isGetMeInfo, Boolean needFriendsPermissions, PZFacebookHelper.FBLoginListener listener) {
        mFBLoginListener = listener;
        mIsGetMeInfo = isGetMeInfo;

        // forceReLogIn is false, so a cached token is reused and the listener can be called before
        // this method returns.
        super.acquireValidAccessToken(activity, needFriendsPermissions, false);
    }

    @Override
    protected void handleLoginFinish(int errcode, String errmsg, AccessToken token) {
        if (errcode == 0 && token != null) {
            // Uses the shared token rather than the argument; on success both refer to the token
            // the base class just stored.
            Log.d(TAG, "login permissions=" + mAccessToken.getPermissions());

            if (mIsGetMeInfo) {
                pickMe();
            } else {
                if (mFBLoginListener != null) {
                    PZFacebookHelper.FBUserInfo userInfo = new PZFacebookHelper.FBUserInfo();
                    userInfo.setId(mAccessToken.getUserId());
                    userInfo.setToken(mAccessToken.getToken());

                    mFBLoginListener.onLoginFinish(errcode, errmsg, userInfo);
                }
            }
        } else {
            if (mFBLoginListener != null)
                mFBLoginListener.onLoginFinish(errcode, errmsg, null);
        }
    }


    /**
     * 取个人资料
     * picture: 用户头像 Picture
     */
    private void pickMe() {
        GraphRequest request = GraphRequest.newGraphPathRequest(mAccessToken, "me", null);
        Set<String> fields = new HashSet<>();
        // With the default 50x50 size the requested fields are name, email and
        // picture.width(50).height(50), in no fixed order once joined.
        String[] requiredFields = new String[]{"name", "email", String.format(Locale.getDefault(), "picture.width(%d).height(%d)", avatarWidth, avatarHeight)};
        fields.addAll(Arrays.asList(requiredFields));

        // 获取个人资料
        Bundle parameters = request.getParameters();
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);
        request.setCallback(requestCallback);

        GraphRequestBatch batch = new GraphRequestBatch(request);
        GraphRequest.executeBatchAsync(batch);
    }

    private GraphRequest.Callback requestCallback = new GraphRequest.Callback() {

        @Override
        public void onCompleted(GraphResponse graphResponse) {
            Log.d(FBLogin.TAG, "pickMe GraphResponse=" + graphResponse.toString());

            if (graphResponse.getError() == null) { // 成功
                JSONObject jsonObject = graphResponse.getJSONObject();
                String userName = jsonObject.optString("name");
                // A missing name or email becomes an empty string rather than null.
                String email = jsonObject.optString("email");
                // Stays empty if picture.data has no url; an unparsable picture fails the login.
                String avatar = "";

                try {
                    JSONObject picture = new JSONObject(jsonObject.optString("picture"));
                    JSONObject pictureData = new JSONObject(picture.optString("data"));
                    avatar = pictureData.optString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mFBLoginListener != null)
                        mFBLoginListener.onLoginFinish(41003, "Facebook: get user data error.", null);
                    return;
                }

                if (mFBLoginListener != null) {
                    PZFacebookHelper.FBUserInfo userInfo = new PZFacebookHelper.FBUserInfo();
                    // The id and token come from the shared token, so they match what a login
                    // without the profile fetch returns.
                    userInfo.setId(mAccessToken.getUserId());
                    userInfo.setName(userName);
                    userInfo.setEmail(email);
                    userInfo.setAvatar(avatar);
                    userInfo.setToken(mAccessToken.getToken());

                    mFBLoginListener.onLoginFinish(0, "Facebook login successful !", userInfo);
                }
            } else { // 失败
                // Uses the same code and message as a picture that cannot be parsed.
                Log.d(FBLogin.TAG, "pickMe failed, error=" + graphResponse.getError());
                if (mFBLoginListener != null)
                    mFBLoginListener.onLoginFinish(41003, "Facebook: get user data error.", null);
            }
        }
    };

    public boolean isConnected() {
        // True only while a current token exists and has not expired; it starts no login or
        // refresh.
        return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
    }
}
