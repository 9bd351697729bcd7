/*
 * Wraps the Facebook Android SDK in one shared helper instance. initialize reads the app id, the
 * login behavior and the allowed read permissions from a JSON config, then starts the SDK and
 * creates the single CallbackManager. The login, permission, share and game-request flows all
 * register their callbacks with that CallbackManager, so the host must pass activity results to
 * onActivityResult before any of those callbacks fire. Profile and friend lookups read the current
 * AccessToken, run asynchronous Graph requests and turn each outcome into an ObterexError on the
 * caller's listener. getFpUsersFromFbFriends chains three steps, sharing working state through
 * instance fields: a friends Graph request, a local database cache lookup and a signed
 * passport-server request that maps Facebook ids to fpids.
 */
package com.obterex.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook integration helper
 */
public class ObterexFacebookHelper extends BaseSocialHelper {

    /**
     * Permission that hasPublishPermission tests for and askPublishPermission requests through
     * LoginManager.
     */
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final String FRIENDS_PERMISSION = "user_friends";
    /**
     * Graph fields requested both for the current user in getUserData and for each friend in
     * getGameFriends. The readers expect "picture" to be an object whose "data" object holds
     * "url".
     */
    private static final String GRAPH_FIELDS = "id,name,email,gender,picture";
    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    /**
     * Whitelist of read permissions: initialize drops config entries outside it, and login falls
     * back to the whole list when the config yields none. Arrays.asList returns a fixed-size list,
     * so nothing can be added to it.
     */
    private static final List<String> DEFAULT_PERMISSIONS =
            Arrays.asList("public_profile", FRIENDS_PERMISSION, "email");
    /**
     * Eagerly created when the class loads, so every caller of getInstance shares this object and
     * all the mutable fields below.
     */
    private static final ObterexFacebookHelper instance =
            new ObterexFacebookHelper();
    /**
     * Stays null until initialize runs. onActivityResult and every flow that registers a Facebook
     * callback therefore depend on initialize having been called first.
     */
    private CallbackManager callbackManager;
    private String appId;
    /**
     * Defaults to false and is set only from the optional "is_use_web_only_login" config key. It
     * is read only on login's not-yet-logged-in path.
     */
    private boolean isLoginBehaviorUseWebOnly;
    /**
     * Holds the last profile built by getUserData, replaced on each successful /me response.
     */
    private SocialUser user;
    /**
     * Stays null unless the config has "default_permissions". It can also end up empty when every
     * entry is rejected; in both cases login requests DEFAULT_PERMISSIONS instead.
     */
    private List<String> facebookPermissionsFromConfig;
    /**
     * The three fields below are working state shared between getFpUsersFromFbFriends and
     * socialToFpid.
     */
    private JSONArray friendsJsonArray;
    /**
     * Keyed by Facebook id, so socialToFpid can match each sid returned by the server to its
     * pending friend bean.
     */
    private HashMap<String, SocialUserBean> userListNotInDb;
    /**
     * Friends that have an fpid, whether it came from the local cache or from the server. This
     * list is what gets written to the database and returned to the caller.
     */
    private List<SocialUserBean> userListInDb;

    /**
     * Set by onUserLogin. It serves as the owner key for cached social users in the database and
     * is copied into each friend bean as its current fpid. It is null until onUserLogin is called.
     */
    private String mFpid = null;

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    /**
     * Runs its body only while helperInitialized is false, so repeated calls are no-ops. A missing
     * "app_id" throws before the SDK is touched. Example: a default_permissions value of
     * ["email","publish_actions"] keeps "email" and logs a warning for "publish_actions", which is
     * not in DEFAULT_PERMISSIONS.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        if (!isHelperInitialized()) {
            appId = config.getString("app_id");
            if (config.has("is_use_web_only_login")) {
                isLoginBehaviorUseWebOnly = config.getBoolean("is_use_web_only_login");
            }

            if (config.has("default_permissions")) {
                JSONArray defaultPermissionsJsonArray =
                        config.getJSONArray("default_permissions");
                facebookPermissionsFromConfig = new ArrayList<String>();
                for (int i = 0; i < defaultPermissionsJsonArray.length(); i++) {
                    // Filters each configured entry against DEFAULT_PERMISSIONS, so the config can
                    // narrow the requested read permissions but cannot add new ones.
                    if (!DEFAULT_PERMISSIONS.contains(defaultPermissionsJsonArray.getString(i))) {
                        LogUtil.d("FacebookConfigWarnning",
                                "Facebook default permisson config error, please check!!!");
                    } else {
                        facebookPermissionsFromConfig.add(defaultPermissionsJsonArray.getString(i));
                    }
                }
            }
            // Needs a current activity; the SDK is initialized with that activity's application
            // context.
            FacebookSdk.sdkInitialize(
                    ContextUtils.getCurrentActivity().getApplicationContext());
            FacebookSdk.setApplicationId(appId);
            // Facebook SDK must be initialized before usage.
            callbackManager = CallbackManager.Factory.create();

            // The initialized flag is set last. If anything above throws, the helper stays
            // uninitialized and the next initialize call repeats the whole setup.
            helperConfig = config;
            helperInitialized = true;
        }
    }

    @Override
    public String getPlatformName() {
        // Platform key that identifies this helper among the social helpers.
        return "fb";
    }

    /**
     * This method logs the user in to Facebook and passes the user's profile (user id, name,
     * etc.) to the callback. Facebook SDK must be initialized before calling this method. The
     * read permissions from the config are requested if present, otherwise the default ones.
     */
    @Override
    public void login(final ObterexCallback callback) {
        // With a valid, unexpired token no login UI is shown. The profile is fetched directly, so
        // both branches hand the caller the same SocialUser JSON.
        if (isUserLoggedIn()) {
            getUserData(new OnFacebookGetUserDataListener() {
                @Override
                public void onSuccess(SocialUser user) {
                    callback.onSuccess(user.toJson());
                }

                @Override
                public void onError(ObterexError error) {
                    callback.onError(error);
                }
            });
        } else {
            if (isLoginBehaviorUseWebOnly) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
            }

            // A new callback is registered on each login call. LoginManager delivers the outcome
            // through callbackManager only after onActivityResult forwards the activity result. On
            // success the profile is fetched, so the caller receives user JSON rather than the
            // LoginResult.
            LoginManager.getInstance().
                    registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            getUserData(new OnFacebookGetUserDataListener() {
                                @Override
                                public void onSuccess(SocialUser user) {
                                    callback.onSuccess(user.toJson());
                                }

                                @Override
                                public void onError(ObterexError error) {
                                    callback.onError(error);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            callback.onError(ObterexError.FacebookUserCanceledAction);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // Facebook default internal error
                            callback.onError(ObterexError.FacebookException);
                        }
                    });
            // Uses the filtered config permissions only when at least one survived the check in
            // initialize; otherwise it requests public_profile, user_friends and email.
            if (facebookPermissionsFromConfig != null && !facebookPermissionsFromConfig.isEmpty()) {
                LoginManager.getInstance().logInWithReadPermissions(
                        ContextUtils.getCurrentActivity(), facebookPermissionsFromConfig);
            } else {
                LoginManager.getInstance().logInWithReadPermissions(
                        ContextUtils.getCurrentActivity(), DEFAULT_PERMISSIONS);
            }

        }
    }

    /**
     * This method log user out from Facebook.
     */
    @Override
    public void logout() {
        // Clears only the Facebook login state; mFpid and the cached user field are left as they
        // are.
        LoginManager.getInstance().logOut();
    }

    /**
     * Logged in judgment
     *
     * @return True for logged in, false for not logged in
     */
    @Override
    public boolean isUserLoggedIn() {
        // An expired token counts as logged out. Both getAccessToken calls read the SDK's current
        // token.
        return getAccessToken() != null && !getAccessToken().isExpired();
    }

    @Override
    public void onUserLogin(String uid) {
        // Records the game-side user id that getFpUsersFromFbFriends later uses as the database
        // owner key for cached friends.
        mFpid = uid;
        Log.e(LOG_TAG, "facebook onUserLogin: " + uid);
    }

    /**
     * Fails at once with FacebookNotLoggedIn when there is no valid token; otherwise it issues an
     * async /me request and answers the listener from the SDK callback. Absent id, name, email or
     * gender fields stay null. Any exception while building the user becomes
     * FacebookGetUserDataFailed.
     */
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        final AccessToken accessToken = getAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // Any Graph error is reported as the generic FacebookException, without
                        // details from the response.
                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookException);
                        } else {
                            LogUtil.d(LOG_TAG, "getUserData: " + jsonObject);
                            String userId = null;
                            String userName = null;
                            String email = null;
                            String gender = null;
                            String picUrl = null;
                            try {
                                if (jsonObject.has("id")) {
                                    userId = jsonObject.getString("id");
                                }
                                if (jsonObject.has("name")) {
                                    userName = jsonObject.getString("name");
                                }
                                if (jsonObject.has("email")) {
                                    email = jsonObject.getString("email");
                                }
                                if (jsonObject.has("gender")) {
                                    gender = jsonObject.getString("gender");
                                }
                                // Nested try so that a missing or differently shaped picture only
                                // leaves picUrl null instead of failing the whole profile.
                                try {
                                    JSONObject pic = jsonObject.getJSONObject("picture");
                                    JSONObject data = pic.getJSONObject("data");
                                    picUrl = data.getString("url");
                                } catch (Exception ignored) {
                                }
                                // The token string is read again at completion time through
                                // getAccessToken, not from the accessToken captured before the
                                // request.
                                user = new SocialUser(userId, picUrl, userName,
                                        gender, email, getAccessToken().getToken());
                                listener.onSuccess(user);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onError(ObterexError.FacebookGetUserDataFailed);
                            }
                        }
                    }
                });
        // Limits the /me response to GRAPH_FIELDS; the parameters must be set before executeAsync
        // sends the request.
        Bundle bundle = new Bundle();
        bundle.putString(GraphRequest.FIELDS_PARAM, GRAPH_FIELDS);
        request.setParameters(bundle);
        request.executeAsync();

    }

    /**
     * This method gets the list of friends who have also logged in with Facebook.
     * The listener receives the friends' data, including id, name, etc.
     */
    public void getGameFriends(final OnFacebookGetGameFriendsListener listener) {
        // Same login gate as getUserData. The friends request asks for up to 1000 entries with
        // GRAPH_FIELDS.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GraphRequest request = GraphRequest.newMyFriendsRequest(getAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray,
                                            GraphResponse response) {
                        // Only the array from this single callback reaches the listener; no
                        // further result pages are requested here.
                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                        } else {
                            listener.onSuccess(jsonArray);
                        }
                    }
                });
        Bundle parameter = new Bundle();
        parameter.putString("fields", GRAPH_FIELDS);
        parameter.putString("limit", "1000");
        request.setParameters(parameter);
        request.executeAsync();

    }

    /**
     * Callback for getFpUsersFromFbFriends. onSuccess receives null when the user has no friends,
     * and otherwise an array of SocialUserBean JSON objects.
     */
    public interface onFbFriendsGetFpids {
        void onSuccess(JSONArray friends);

        void onFail(ObterexError error);

    }

    /**
     * Posts comma-joined Facebook ids with method social_to_fpid, signed by makeSignatureV3 over
     * the same map. On status 1, each returned sid-to-fpid pair that matches userListNotInDb sets
     * that friend's fpid and moves it into userListInDb; unknown sids are ignored. Call it only
     * after getFpUsersFromFbFriends has reset the shared fields, because it reads and appends to
     * them.
     */
    private void socialToFpid(final onFbFriendsGetFpids listener,
                              String socialIds) {
        String url = RuntimeConstantsUtils.getPassportClientEndpoint();

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("method", "social_to_fpid");
        parameters.put("social_type", "fb-business");
        parameters.put("social_ids", socialIds);

        // The request id and start time are captured before sending and are final so both response
        // callbacks can compute latency for monitoring.
        String rumServiceUrl = url;
        String rumTargetUserId = parameters.toString();
        final String rumRequestId = UUID.randomUUID().toString();
        final long rumRequestTs = System.currentTimeMillis();

        ObterexJsonRequest request = new ObterexJsonRequest(
                url, parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Used when status is 1 but no friend ends up in userListInDb, so the
                            // listener still gets a failure code.
                            ObterexError error = ObterexError.FacebookGetFriendsDataFailed;
                            if (response.getInt("status") == 1) {
                                LogUtil
                                        .d(LOG_TAG,
                                                "json request callback response = "
                                                        + response.toString());
                                JSONObject data = response.getJSONObject("data");
                                JSONObject fpidsBySocialId = data
                                        .getJSONObject("social_ids");
                                Iterator<String> keys = fpidsBySocialId.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String fpid = fpidsBySocialId.getString(key);
                                    LogUtil.d(LOG_TAG, "Facebook socialid key= "
                                            + key + ":" + fpid);
                                    SocialUserBean user = userListNotInDb
                                            .get(key);
                                    if (user != null) {
                                        user.setFpid(fpid);
                                        userListInDb.add(user);
                                    }
                                }
                            } else {
                                // Converts the server's numeric error into an ObterexError. It
                                // only matters if userListInDb stays empty.
                                error = ObterexError.fromCode(response.getInt("error"));
                            }

                            // Runs for both status outcomes. Friends already taken from the cache
                            // are in userListInDb, so a server error still yields success with
                            // them. Example: 3 friends, 1 cached, server error, result: onSuccess
                            // with the 1 cached friend.
                            if (userListInDb != null && userListInDb.size() > 0) {
                                // Deleting first replaces the whole cached friend set for mFpid
                                // instead of merging, so friends that are no longer present drop
                                // out of the database.
                                ObterexDBInstance.getInstance()
                                        .deleteSocialUser(mFpid, "fp_business");
                                if (userListInDb.size() > 0) {
                                    ObterexDBInstance.getInstance().addSocialUsers(userListInDb);
                                }
                                // Built from userListInDb, so friends whose fpid was not resolved
                                // are missing here. The all-cached path in getFpUsersFromFbFriends
                                // returns friendsJsonArray instead.
                                JSONArray array = new JSONArray();
                                for (SocialUserBean user : userListInDb) {
                                    array.put(user.toJsonObject());
                                }
                                listener.onSuccess(array);
                            } else {
                                listener.onFail(error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFail(ObterexError.FacebookGetFriendsDataFailed);
                        } finally {
                            // The finally block also runs after a JSONException, so every parsed
                            // response produces a monitoring trace. The size reported is the
                            // number of top-level keys in the response object.
                            long rumResponseTs = System.currentTimeMillis();
                            // Wall-clock latency in milliseconds, narrowed to int.
                            int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                            int rumResponseSize = response.length();
                            ObterexRum.getInstance()
                                    .traceServiceMonitoring("social_to_fpid", rumServiceUrl,
                                            "success", rumRequestLatency, 0, rumResponseSize,
                                            rumTargetUserId, rumRequestId, "sdk",
                                            rumRequestTs, rumResponseTs);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network or HTTP failures; the caller always receives
                // FacebookGetFriendsDataFailed, and monitoring records size 0.
                error.printStackTrace();
                listener.onFail(ObterexError.FacebookGetFriendsDataFailed);
                long rumResponseTs = System.currentTimeMillis();
                int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                int rumResponseSize = 0;
                ObterexRum.getInstance()
                        .traceServiceMonitoring("social_to_fpid", rumServiceUrl,
                                "failure", rumRequestLatency, 0, rumResponseSize,
                                rumTargetUserId, rumRequestId, "sdk",
                                rumRequestTs, rumResponseTs);
            }
        });
        // The signature covers exactly the parameters map that is sent, so that map must not be
        // changed after this line.
        request.setAuth(ContextUtils.makeSignatureV3(parameters));
        // Queues the request through NetworkUtils; one of the two listeners above runs later.
        NetworkUtils.add(request);

    }

    /**
     * Maps the user's Facebook friends to fpids. It requires the user_friends permission,
     * otherwise FacebookNeedUserFriendsPermission. Flow: getGameFriends, then a per-friend
     * database lookup, then either an immediate result or socialToFpid. Calls should not overlap,
     * since each call resets the shared fields used by the pending response.
     */
    public void getFpUsersFromFbFriends(final onFbFriendsGetFpids listener) {
        if (!isUserLoggedIn() && !TextUtils.isEmpty(mFpid)) {
            Log.e(LOG_TAG, "facebook not login in: ");
            listener.onFail(ObterexError.FacebookNotLoggedIn);
            return;
        }
        if (hasFriendsPermission()) {
            // Reset here because socialToFpid reads and appends to these same fields when the
            // response arrives.
            friendsJsonArray = new JSONArray();
            userListNotInDb = new HashMap<String, SocialUserBean>();
            userListInDb = new ArrayList<SocialUserBean>();
            // Collects uncached ids followed by a trailing comma; the last comma is removed before
            // sending.
            final StringBuilder socialIds = new StringBuilder();
            getGameFriends(new OnFacebookGetGameFriendsListener() {
                @Override
                public void onSuccess(JSONArray friends) {
                    int size = friends.length();

                    // No friends: the caller receives onSuccess(null), no request is made and the
                    // database is left unchanged.
                    if (size == 0) {
                        listener.onSuccess(null);
                        return;
                    }

                    try {
                        for (int i = 0; i < size; i++) {
                            // picture and picture.data are re-parsed from their string forms. A
                            // missing picture, id or name raises JSONException, which ends the
                            // loop and goes to the catch below.
                            JSONObject data = friends.optJSONObject(i);
                            JSONObject pic = new JSONObject(data.getString("picture"));
                            String picUrl = new JSONObject(
                                    pic.getString("data")).getString("url");
                            String sid = data.getString("id");

                            // Each bean is tagged with owner mFpid and social type "fp_business",
                            // the same pair used for the cache lookup and for the delete that
                            // later replaces the rows.
                            SocialUserBean friend = new SocialUserBean();
                            friend.setCurrentFpid(mFpid);
                            friend.setSid(sid);
                            friend.setPicUrl(picUrl);
                            friend.setSocialType("fp_business");
                            friend.setUserName(data.getString("name"));

                            // Per-friend cache lookup by owner fpid, Facebook id and social type.
                            // A row without an fpid is treated as uncached.
                            SocialUserBean dbUser = ObterexDBInstance.getInstance()
                                    .getSocialUserBySid(mFpid, sid, "fp_business");

                            // Both branches add the friend to friendsJsonArray, so friendsJsonArray
                            // lists every friend. Only friends without a cached fpid are queued for
                            // the server lookup.
                            if (dbUser != null && !TextUtils.isEmpty(dbUser.getFpid())) {
                                friend.setFpid(dbUser.getFpid());
                                friendsJsonArray.put(friend.toJsonObject());
                                userListInDb.add(friend);
                            } else {
                                userListNotInDb.put(sid, friend);
                                friendsJsonArray.put(friend.toJsonObject());
                                socialIds.append(sid + ",");
                            }
                        }

                        // Example: friends A (cached), B and C build "B,C,", so "B,C" is sent;
                        // with every friend cached the string is empty and no request is made.
                        if (!TextUtils.isEmpty(socialIds)) {
                            // Only friends not already cached go to the server. On that path the
                            // listener later receives just the friends that have an fpid, not the
                            // full friendsJsonArray built above.
                            socialToFpid(listener,
                                    socialIds.substring(0, socialIds.length() - 1));
                        } else {
                            // Every friend was resolved from the cache, so no request is made. The
                            // stored rows for mFpid are replaced with userListInDb and the full
                            // friendsJsonArray is returned.
                            ObterexDBInstance.getInstance().deleteSocialUser(
                                    mFpid, "fp_business");
                            // Skips the insert when nothing is cached, so the delete above simply
                            // leaves mFpid with no stored friends.
                            if (userListInDb.size() > 0) {
                                ObterexDBInstance.getInstance().addSocialUsers(userListInDb);
                            }
                            listener.onSuccess(friendsJsonArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(ObterexError error) {
                    // Graph failures from getGameFriends, including the not-logged-in case, are
                    // passed to the caller unchanged.
                    listener.onFail(error);
                }
            });
        } else {
            // The listener is null-checked only on this path; the other paths call it directly.
            if (listener != null) {
                listener.onFail(ObterexError.FacebookNeedUserFriendsPermission);
            }
        }

    }

    /**
     * This method gets the list of friends who are not playing current game.
     * The listener receives the friends' data, including id, name, etc.
     */
    public void getGameInvitableFriends(final OnFacebookGetGameFriendsListener listener) {
        // Same login gate as the other Graph calls. The token is read directly from the SDK, which
        // is the same source getAccessToken uses.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        String graphPath = "/me/invitable_friends";
        Bundle parameters = new Bundle();
        parameters.putString("limit", "1000");
        new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, parameters,
                HttpMethod.GET, new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                // A response that has no "data" array, for example one carrying an error, ends in
                // the catch and becomes FacebookGetFriendsDataFailed.
                if (response != null) {
                    try {
                        JSONArray friendsData = response.getJSONObject().getJSONArray("data");
                        listener.onSuccess(friendsData);
                    } catch (Exception e) {
                        listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                    }
                } else {
                    listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                }
            }
        }).executeAsync();
    }

    /**
     * Shared by both sendGameRequest overloads. The dialog opens on the current activity, and its
     * result arrives through callbackManager once onActivityResult forwards it.
     */
    private void sendRequest(GameRequestContent gameRequestContent,
                             final OnFacebookSendGameRequestListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GameRequestDialog requestDialog = new GameRequestDialog(ContextUtils.getCurrentActivity());
        requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {

                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A completed dialog without a request id is reported as FacebookException
                        // rather than success.
                        if (result.getRequestId() != null) {
                            listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
                        } else {
                            listener.onError(ObterexError.FacebookException);
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onError(ObterexError.FacebookUserCanceledAction);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(ObterexError.FacebookException);
                    }
                });
        requestDialog.show(gameRequestContent);
    }

    /**
     * This method sends a game request; the receivers are chosen in the dialog.
     *
     * @param message Custom message will be received by friends.
     */
    public void sendGameRequest(String message, final OnFacebookSendGameRequestListener listener) {
        // No recipient is set, so the user picks receivers in the dialog.
        GameRequestContent gameRequestContent =
                new GameRequestContent.Builder().setMessage(message).build();
        sendRequest(gameRequestContent, listener);
    }

    /**
     * This method sends a game request to the friend whose user id is provided.
     *
     * @param toFriendUserId Receiver's user id
     * @param message        Custom message will be received by friend.
     */
    public void sendGameRequest(String toFriendUserId, String message,
                                final OnFacebookSendGameRequestListener listener) {
        // Pre-addresses the dialog to one Facebook user id; the rest of the flow matches the other
        // overload.
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setTo(toFriendUserId).setMessage(message).build();
        sendRequest(gameRequestContent, listener);
    }

    /**
     * Common path for every share type. The callback is registered before the canShow check. If
     * the dialog cannot show this content class, the listener gets FacebookException at once and
     * nothing is displayed.
     */
    private void share(ShareContent shareContent, final OnFacebookShareListener listener) {
        Activity activity = ContextUtils.getCurrentActivity();
        ShareDialog shareDialog = new ShareDialog(activity);
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Passes the post id from the SDK result straight through to the caller.
                listener.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException error) {
                listener.onError(ObterexError.FacebookException);
            }
        };
        shareDialog.registerCallback(callbackManager, shareCallback);
        if (ShareDialog.canShow(shareContent.getClass())) {
            shareDialog.show(shareContent);
        } else {
            listener.onError(ObterexError.FacebookException);
        }
    }

    /**
     * This method share a link through Facebook.
     *
     * @param contentTitle       Title of the link
     * @param contentDescription Description of the link
     * @param contentUrl         URL of the link
     * @param imageUrl           URL of the cover image of the link
     */
    public void shareLink(String contentTitle, String contentDescription,
                          String contentUrl, String imageUrl, final OnFacebookShareListener listener) {
        // Both URLs go through Uri.parse. Unlike the other share methods, this one does not check
        // that the Facebook app is installed.
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentTitle(
                contentTitle).setContentDescription(contentDescription).setContentUrl(
                Uri.parse(contentUrl)).setImageUrl(Uri.parse(imageUrl)).build();
        share(shareLinkContent, listener);
    }

    /**
     * This method share an image through Facebook.
     *
     * @param caption        Caption of the image
     * @param imageStorePath File path of the local image on device
     */
    public void shareImage(String caption, String imageStorePath,
                           final OnFacebookShareListener listener) {
        // BitmapFactory.decodeFile returns null rather than throwing when the file cannot be
        // decoded, so the catch only covers exceptions from building or showing the share.
        if (!isFacebookAppInstall()) {
            listener.onError(ObterexError.FacebookAppUnInstallError);
        } else {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imageStorePath);
                shareImage(caption, bitmap, listener);
            } catch (Exception e) {
                listener.onError(ObterexError.FacebookException);
            }
        }
    }

    public void shareImage(String caption, Bitmap bitmap,
                           final OnFacebookShareListener listener) {
        // Photo sharing requires the Facebook app. The bitmap and caption are wrapped as a single
        // photo in SharePhotoContent.
        if (!isFacebookAppInstall()) {
            listener.onError(ObterexError.FacebookAppUnInstallError);
        } else {
            SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).setCaption(
                    caption).build();
            SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(
                    sharePhoto).build();
            share(sharePhotoContent, listener);
        }
    }

    /**
     * This method share a video through Facebook.
     *
     * @param videoStorePath URI of the local video on device
     */
    public void shareVideo(String videoStorePath, final OnFacebookShareListener listener) {
        if (!isFacebookAppInstall()) {
            listener.onError(ObterexError.FacebookAppUnInstallError);
        } else {
            // The path is parsed as a Uri, so it must be in a form Uri.parse accepts for a local
            // file.
            ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(
                    Uri.parse(videoStorePath)).build();
            ShareVideoContent shareVideoContent = new ShareVideoContent.Builder().setVideo(
                    shareVideo).build();
            share(shareVideoContent, listener);
        }
    }

    /**
     * This method share an Open Graph story through Facebook.
     *
     * @param appNamespace Aka OG namespace
     * @param action       Such as "give", "rate", etc
     * @param storyType    Object type of the story
     * @param title        Title of the story
     * @param description  Description of the story
     * @param url          URL of the story
     * @param image        Cover image of the story
     */
    public void shareOpenGraphStory(String appNamespace, String action, String storyType,
                                    String title, String description, String url, String image,
                                    final OnFacebookShareListener listener) {
        // Example: namespace "mygame", action "give", storyType "item" give og:type "mygame:item"
        // and action type "mygame:give". The object is stored under property "item", and "item" is
        // also the preview property.
        if (!isFacebookAppInstall()) {
            listener.onError(ObterexError.FacebookAppUnInstallError);
        } else {
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder().putString(
                    "og:type", appNamespace + ":" + storyType).putString(
                    "og:title", title).putString("og:url", url).putString(
                    "og:image", image).putString(
                    "og:description", description).build();
            ShareOpenGraphAction ogAction = new ShareOpenGraphAction.Builder().setActionType(
                    appNamespace + ":" + action).putObject(storyType, object).build();
            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder().setPreviewPropertyName(
                    storyType).setAction(ogAction).build();
            share(content, listener);
        }
    }

    /**
     * @return True if user has agreed "publish" permission for current app, otherwise false.
     */
    public boolean hasPublishPermission() {
        // Only checks that the permission is in the token's granted set; token expiry is not
        // checked here.
        AccessToken accessToken = getAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(PUBLISH_PERMISSION);
    }

    /**
     * @return True if user has agreed "user_friends" permission for current app, otherwise false.
     */
    public boolean hasFriendsPermission() {
        AccessToken accessToken = getAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(FRIENDS_PERMISSION);
    }

    /**
     * This method ask permission to read friends data.
     */
    public void askFriendsPermission(final OnFacebookAskPermissionListener listener) {
        // When the token already has user_friends, nothing happens and the listener is never
        // called. Otherwise a callback is registered and a login asking only for user_friends is
        // started.
        AccessToken accessToken = getAccessToken();
        if (accessToken == null || !accessToken.getPermissions().contains(FRIENDS_PERMISSION)) {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            listener.onSuccess();
                        }

                        @Override
                        public void onCancel() {
                            listener.onError(ObterexError.FacebookUserCanceledAction);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            listener.onError(ObterexError.FacebookException);
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(
                    ContextUtils.getCurrentActivity(),
                    Arrays.asList(FRIENDS_PERMISSION));
        }
    }

    /**
     * This method ask permission to share content on users Timeline.
     */
    public void askPublishPermission(final OnFacebookAskPermissionListener listener) {
        // Same shape as askFriendsPermission, but it requests publish_actions through
        // logInWithPublishPermissions. The listener is silent when the permission is already
        // granted.
        AccessToken accessToken = getAccessToken();
        if (accessToken == null || !accessToken.getPermissions().contains(PUBLISH_PERMISSION)) {
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            listener.onSuccess();
                        }

                        @Override
                        public void onCancel() {
                            listener.onError(ObterexError.FacebookUserCanceledAction);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            listener.onError(ObterexError.FacebookException);
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(
                    ContextUtils.getCurrentActivity(),
                    Arrays.asList(PUBLISH_PERMISSION));
        }
    }

    /**
     * This method log custom event(s) through Facebook Analytics which in App Events.
     *
     * @param eventName Custom event's name
     */
    public void logEvent(String eventName) {
        // Requires a current activity; the logger is built from its application context.
        Activity act = ContextUtils.getCurrentActivity();
        LogUtil.d(LOG_TAG, "Facebook Helper Log Event = " + eventName);
        AppEventsLogger.newLogger(act.getApplicationContext()).logEvent(
                eventName);
    }

    /**
     * This method log custom event(s) through Facebook Analytics which in App Events.
     *
     * @param eventName  Custom event's name
     * @param customData Custom data as key/value pairs
     */
    public void logEvent(String eventName, HashMap<String, String> customData) {
        // Copies each custom entry into the event bundle as a string. A null map logs the event
        // with an empty bundle.
        Bundle bundle = new Bundle();
        if (customData != null) {
            for (String key : customData.keySet()) {
                bundle.putString(key, customData.get(key));
            }
        }
        // Unlike the one-argument overload, this passes the activity itself to newLogger.
        AppEventsLogger.newLogger(ContextUtils.getCurrentActivity()).logEvent(eventName, bundle);
    }

    /**
     * This method can log this app purchase through Facebook Analytics which in App Events.
     *
     * @param value        Amount of purchase value, such as "9.99"
     * @param currencyType Currency type, such as "USD"
     * @param customData   Custom data as key/value pairs
     */
    public void logPurchase(String value, String currencyType,
                            HashMap<String, String> customData) {
        // new BigDecimal throws NumberFormatException for non-numeric values, and
        // Currency.getInstance throws IllegalArgumentException for unknown codes. Example: value
        // "9.99" with "USD" logs 9.99 US dollars. An empty map uses the overload without
        // parameters.
        Bundle bundle = new Bundle();
        if (customData != null && customData.size() > 0) {
            for (String key : customData.keySet()) {
                bundle.putString(key, customData.get(key));
            }
            AppEventsLogger.newLogger(ContextUtils.getCurrentActivity()).
                    logPurchase(new BigDecimal(value), Currency.getInstance(currencyType), bundle);
        } else {
            AppEventsLogger.newLogger(ContextUtils.getCurrentActivity()).
                    logPurchase(new BigDecimal(value), Currency.getInstance(currencyType));
        }
    }

    private AccessToken getAccessToken() {
        // Single place where the helper reads the SDK's current token; hasPublishPermission,
        // hasFriendsPermission, the permission requests and the login checks all go through it.
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Forwards activity results to the Facebook CallbackManager so that login, share and
     * game request callbacks are delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult, or no login, share or
        // game-request callback fires. callbackManager stays null until initialize has run.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Detects the Facebook app by looking up package com.facebook.katana; NameNotFoundException
     * means it is not installed. The image, video and Open Graph share paths check this first.
     */
    private boolean isFacebookAppInstall() {
        boolean isInstalled = false;
        PackageManager packageManager =
                ContextUtils.getCurrentActivity().getPackageManager();
        try {
            packageManager.getApplicationInfo("com.facebook.katana", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return isInstalled;
    }
}
