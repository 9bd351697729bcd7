/*
 * Gives the rest of the SDK one shared entry point for Facebook features. init must run first,
 * because it creates the events logger that traceEvent needs. Every other call passes its
 * arguments unchanged to one inner singleton. Results come back through the listener interfaces
 * declared below. Login results reach FBLogin only if the host Activity passes its activity
 * results in through onActivityResult.
 */
package com.dravorio.sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravorio.sdk.facebook.inner.FBGameRequest;
import com.dravorio.sdk.facebook.inner.FBGetFriends;
import com.dravorio.sdk.facebook.inner.FBLogin;
import com.dravorio.sdk.facebook.inner.FBShare;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.util.List;

/**
 * Facebook facade of the SDK: hands each call on to the class in facebook/inner that does it
 * (login, share, friends, game requests), plus app events and logout.
 */
public class PZFacebookHelper {
    /**
     * Created lazily by getInstance and never replaced after that.
     */
    private static PZFacebookHelper _instance;
    private AppEventsLogger mEventsLogger;

    private PZFacebookHelper() {

    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads that both saw null from each making an instance.
     */
    public static PZFacebookHelper getInstance() {
        if (_instance == null) {
            synchronized (PZFacebookHelper.class) {
                if (_instance == null) {
                    _instance = new PZFacebookHelper();
                }
            }
        }
        return _instance;
    }

    /**
     * Sets up the Facebook SDK once (the inner classes share that setup) and the app events logger.
     */
    public void init(Activity activity) {
        FBLogin.getInstance().initialize(activity);
        // Built from the application context, so the logger does not keep the Activity alive.
        mEventsLogger = AppEventsLogger.newLogger(activity.getApplicationContext());
    }

    /**
     * Logs an app event; bundle may be null.
     */
    public void traceEvent(String eventName, Bundle bundle) {
        // Events sent before init are dropped without error.
        if (mEventsLogger != null) {
            mEventsLogger.logEvent(eventName, bundle);
        }
    }

    /**
     * Goes straight to the Facebook LoginManager and skips FBLogin, so only the SDK's stored login
     * is cleared.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Logs in and then reads the user's name, email and avatar.
     */
    public void loginWithMeInfo(Activity activity, FBLoginListener listener) {
        // The true flag asks FBLogin for the extra profile read, and the result, with the user
        // info, arrives on the listener.
        FBLogin.getInstance().login(activity, true, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwarded to FBLogin, so share, friend and request results are not passed on from
        // here.
        FBLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public boolean isConnected() {
        return FBLogin.getInstance().isConnected();
    }

    public void shareLink(Activity activity, String linkUrl, String quote, ShareLinkListener listener) {
        FBShare.getInstance().shareLink(activity, linkUrl, quote, listener);
    }

    public void sharePhoto(Activity activity, byte[] imageData, int length, String imageUrl, String caption, SharePhotoListener listener) {
        // All arguments, including length and imageUrl, are passed through unchecked, and FBShare
        // decides how to use them.
        FBShare.getInstance().sharePhoto(activity, imageData, length, imageUrl, caption, listener);
    }

    public void setAvatarSize(int width, int height) {
        // Only stored in FBLogin, so set it before logging in if it should apply to the avatar
        // returned then.
        FBLogin.getInstance().setAvatarSize(width, height);
    }

    public void findFriends(Activity activity, FBFriendListener listener) {
        FBGetFriends.getInstance().getFriends(activity, listener);
    }

    public void gameInvite(Activity activity, String title, String message, FBGameRequestListener listener) {
        FBGameRequest.getInstance().invite(activity, title, message, listener);
    }

    /**
     * filterType: 1 app users only, 2 non-users only, otherwise no filter.
     */
    public void gameRequest(Activity activity, String title, String message, String data, List<String> recipients, int filterType, FBGameRequestListener listener) {
        // Recipients and data are forwarded as given, and an empty or null recipient list is left
        // for FBGameRequest to handle.
        FBGameRequest.getInstance().request(activity, title, message, data, recipients, filterType, listener);
    }

    public interface FBLoginListener {
        void onLoginFinish(int code, String msg, FBUserInfo userInfo);
    }

    public interface ShareLinkListener {
        void shareLinkCallback(int code, String msg);
    }

    public interface SharePhotoListener {
        void sharePhotoCallback(int code, String msg);
    }

    public interface FBFriendListener {
        void onFriends(int code, String msg, List<FBFriendInfo> friends);
    }

    public interface FBGameRequestListener {
        void requestCallback(int code, String msg);
    }

    /**
     * Plain holder for the profile that loginWithMeInfo delivers, including the access token
     * string.
     */
    public static class FBUserInfo {
        private String id;
        private String name;
        private String email;
        private String avatar;
        private String token;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Plain holder for one friend as delivered to FBFriendListener.
     */
    public static class FBFriendInfo {
        private String id;
        private String name;
        private String avatar;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
