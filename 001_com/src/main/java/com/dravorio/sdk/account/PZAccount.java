/*
 * Manages the player's game account against a remote account service, with Facebook as the only
 * social provider, and keeps a copy of the latest account in SharedPreferences for offline use.
 * The account operations check their preconditions on the caller's thread. They then either answer
 * at once through the single PZAccountListener, or post a JSON body built from PZAppData to a
 * UrlConfig endpoint inside a task on ThreadPoolManager.EXECUTOR. Each successful reply goes
 * through parseResponse, which builds the new current user, updates the shared isNew and isBound
 * flags and saves the user locally. Social operations first log out of Facebook and log in again
 * to get the profile and token, then send them to the server. init must run before login,
 * resetAccount, switchAccount and socialLogin, and switchAccount, bindAccount and unbindAccount
 * need a logged-in user.
 */
package com.dravorio.sdk.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dravorio.sdk.PZConfig;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.utils.HttpUtils;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.ObjectSerializer;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZDevice;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puzzle SDK Account Module
 */
public class PZAccount {

    /**
     * Flag set through setEnvironment and read back through isSandbox(); it starts as false.
     */
    private boolean isSandbox = false;

    /**
     * SharedPreferences file and key under which the serialized current user is kept.
     * readLocalUserInfo and saveLocalUserInfo must use the same pair, or an offline login finds
     * nothing.
     */
    private static final String PZ_ACCOUNT_PREFS = "com.dravorio.sdk.account";
    private static final String PZ_ACCOUNT_USER = "pz_current_user";

    /**
     * Supplied by init and read for the game id and for isOfflineEnable in the offline handlers,
     * so those paths depend on init having run.
     */
    private PZConfig config = null;
    /**
     * Receives every result callback. Each call site checks it for null, so with no listener the
     * operations still run and change state but report nothing.
     */
    private PZAccountListener mAccountListener = null;
    /**
     * The account treated as current. It is replaced on each successful server reply, set from
     * storage or as a fresh user on the offline paths, and cleared by logout. isLoggedin reads it,
     * and bind and unbind take its session key.
     */
    private PZUserInfo currentUserInfo = null;

    /**
     * True when the last parsed reply carried at least one bind entry, or when the offline user
     * has Facebook data. It is assigned only by parseResponse, handleOfflineLogin and
     * handleOfflineReset, and unbindAccount refuses to run while it is false.
     */
    private boolean isBound = false;
    /**
     * Becomes true only at the end of init. While it is false, login, resetAccount, switchAccount
     * and socialLogin refuse with code 999.
     */
    private boolean initialized = false;

    /**
     * Copy of the server's isNew flag from the last parsed reply. login and resetAccount read it
     * right after parseResponse to decide whether to also trace a new user.
     */
    private boolean isNew = false;


    /**
     * Private, so the only instance is the one held by PZAccountHolder.
     */
    private PZAccount() {
    }

    /**
     * The first read of PZAccountHolder.INSTANCE initializes the holder class, which creates the
     * single instance.
     */
    public static PZAccount getInstance() {
        return PZAccountHolder.INSTANCE ;
    }

    /**
     * Initialize
     */
    public void init(PZConfig config, PZAccountListener listener) {
        // Config and listener are replaced on every call, so a second init changes which listener
        // gets later results.
        this.config = config;
        this.mAccountListener = listener;
        PZFacebookHelper.getInstance().init(PZPlatform.getInstance().getActivity());
        if (mAccountListener != null) {
            // The reported code here is fixed at 0.
            mAccountListener.onAccountInitFinish(0, "PZAccount init successful !");
        }
        initialized = true;
    }

    /**
     * User account login
     */
    public void login() {
        // Checked before the network, so no request or offline path runs while config has not been
        // set by init.
        if (!initialized) {
            Logger.d("Please call init before login.");
            if (mAccountListener != null) {
                mAccountListener.onLoginFinish(999, "PZAccount not initialize !", null);
            }
            return;
        }

        // No network goes straight to the offline path without a request. An empty server reply
        // later takes the same path, so the listener sees the two cases alike.
        if (!PZUtils.isNetworkAvailable(PZPlatform.getInstance().getActivity())) {
            Logger.i("Network not available.");
            handleOfflineLogin();
            return;
        }

        // The request and every callback below run inside this task, so the listener hears back
        // from the task rather than from the caller of login().
        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                // The body is the shared app data plus game id, install id and the stored device
                // UUID. A JSONException while adding fields is only printed, and the request goes
                // out with the fields added so far.
                JSONObject json = PZAppData.getInstance().toJSON();
                try {
                    json.put("gameId", config.getGameId());
                    json.put("deviceId", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
                    json.put("clientUuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.d("PZAccount login requestJsonString=" + json.toString());
                // HttpUtils.post returns the raw reply body. Null or empty is treated as a
                // connection failure and handed to handleOfflineLogin in the else branch below.
                String result = HttpUtils.post(UrlConfig.accountLoginUrl, json);
                Logger.d("PZAccount login response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt gives 0 when code is absent, so a reply without a code field
                        // takes the success branch.
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            // parseResponse must run before the isNew check below, because it sets
                            // isNew for this reply; it also saves the user locally.
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            if (mAccountListener != null) {
                                mAccountListener.onLoginFinish(0, "Login successful !", currentUserInfo);
                            }

                            //telemetry trace
                            Analyze.traceLogin();
                            if(isNew) {
                                Analyze.traceNewUser();
                            }
                        } else {
                            // On a server error, the server's code and msg are passed on
                            // unchanged, and currentUserInfo keeps its previous value.
                            if (mAccountListener != null) {
                                mAccountListener.onLoginFinish(code, jsonObject.optString("msg"), null);
                            }
                        }
                    } catch (JSONException e) {
                        // An unparsable reply reports 20011 and does not fall back to offline
                        // mode, unlike an empty reply.
                        e.printStackTrace();
                        if (mAccountListener != null) {
                            mAccountListener.onLoginFinish(20011, "parse data exception !", null);
                        }
                    }
                } else {
                    handleOfflineLogin();
                }
            }
        });
    }

    /**
     * Reset current account, requesting a new account for this device
     */
    public void resetAccount() {
        // Same gate as login, reported through onResetFinish.
        if (!initialized) {
            Logger.d("Please call init before reset.");
            if (mAccountListener != null) {
                mAccountListener.onResetFinish(999, "PZAccount not initialize !", null);
            }
            return;
        }

        // Offline reset replaces the local user instead of reading it back; see
        // handleOfflineReset.
        if (!PZUtils.isNetworkAvailable(PZPlatform.getInstance().getActivity())) {
            Logger.i("Network not available.");
            handleOfflineReset();
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {

                //Request with a newly generated device uuid
                JSONObject json = PZAppData.getInstance().toJSON();
                try {
                    json.put("gameId", config.getGameId());
                    json.put("deviceId", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
                    // Apart from the endpoint, this field is the only difference from the login
                    // request: getNewDeviceUUID is used where login calls getDeviceUUID.
                    json.put("clientUuid", PZUtils.getNewDeviceUUID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.d("PZAccount resetAccount requestJsonString=" + json.toString());
                String result = HttpUtils.post(UrlConfig.accountNewAccountUrl, json);
                Logger.d("PZAccount resetAccount response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            if (mAccountListener != null) {
                                mAccountListener.onResetFinish(0, "Reset account successful !", currentUserInfo);
                            }

                            // A successful reset is also traced as a login, and as a new user when
                            // parseResponse just above set isNew from the reply.
                            Analyze.traceLogin();
                            if(isNew) {
                                Analyze.traceNewUser();
                            }
                        } else {
                            if (mAccountListener != null) {
                                mAccountListener.onResetFinish(code, jsonObject.optString("msg"), null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mAccountListener != null) {
                            mAccountListener.onResetFinish(20011, "Parse data exception !", null);
                        }
                    }
                } else {
                    // An empty reply falls back to handleOfflineReset, which succeeds only when
                    // offline mode is enabled in the config.
                    handleOfflineReset();
                }
            }
        });
    }

    /**
     * Switch to the account bound to the given social login (Facebook only)
     */
    public void switchAccount(final int loginType) {
        // Requires init and then a logged-in user. The two failures report 999 and 21001, in that
        // order of checking.
        if (!initialized) {
            Logger.d("Please call init before switchAccount.");
            if (mAccountListener != null) {
                mAccountListener.onSwitchAccountFinish(999, "PZAccount not initialize !", null);
            }
            return;
        }

        if (!isLoggedin()) {
            Logger.d("PZAccount bindAccount user not login.");
            if (mAccountListener != null) {
                mAccountListener.onSwitchAccountFinish(21001, "User not login.", null);
            }
            return;
        }

        // 10: Facebook
        if (loginType == PZType.TYPE_FACEBOOK) {
            // Logging out first means the profile and token sent below come from a new Facebook
            // login made now.
            PZFacebookHelper.getInstance().logout();
            // This listener runs when the Facebook login ends. A non-zero code or a missing
            // profile forwards Facebook's own code and msg with a null user.
            PZFacebookHelper.getInstance().loginWithMeInfo(PZPlatform.getInstance().getActivity(), new PZFacebookHelper.FBLoginListener() {
                @Override
                public void onLoginFinish(int code, String msg, PZFacebookHelper.FBUserInfo userInfo) {
                    if (code == 0 && userInfo !=null) {
                        // The body sends the stored device UUID plus the Facebook id, name, email,
                        // avatar and access token. The same four profile fields go into
                        // socialData, so a failed switch can still tell the caller which Facebook
                        // account was tried.
                        JSONObject json = PZAppData.getInstance().toJSON();
                        try {
                            json.put("gameId", config.getGameId());
                            json.put("deviceId", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
                            json.put("clientUuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
                            json.put("bindType", loginType);
                            json.put("accessToken", userInfo.getToken());

                            JSONObject bindInfo = new JSONObject();
                            bindInfo.put("id", userInfo.getId());
                            bindInfo.put("name", userInfo.getName());
                            bindInfo.put("email", userInfo.getEmail());
                            bindInfo.put("avatar", userInfo.getAvatar());
                            json.put("bindInfo", bindInfo);

                            PZUserInfo.PZUserSocialData socialData = new PZUserInfo.PZUserSocialData();
                            socialData.setId(userInfo.getId());
                            socialData.setName(userInfo.getName());
                            socialData.setEmail(userInfo.getEmail());
                            socialData.setAvatar(userInfo.getAvatar());

                            switchAccountExecute(json, socialData);
                        } catch (JSONException e) {
                            // A JSONException here is only printed: no request is sent and no
                            // listener callback fires.
                            e.printStackTrace();
                        }
                    } else {
                        if (mAccountListener != null) {
                            mAccountListener.onSwitchAccountFinish(code, msg, null);
                        }
                    }
                }
            });
        } else {
            // Any other login type is only logged, and no listener callback fires.
            Logger.w("Only support switch facebook account !");
        }
    }

    /**
     * Posts to the switch endpoint inside an executor task. On success the server's user replaces
     * currentUserInfo. On any failure the Facebook session is ended and the caller gets a
     * PZUserInfo holding only the attempted Facebook data, while currentUserInfo stays as it was.
     */
    private void switchAccountExecute(final JSONObject json, final PZUserInfo.PZUserSocialData socialData) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                Logger.d("PZAccount switchAccount request sent.");
                String result = HttpUtils.post(UrlConfig.accountSwitchAccountUrl, json);
                Logger.d("PZAccount switchAccount response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            if (mAccountListener != null) {
                                mAccountListener.onSwitchAccountFinish(0, "Switch account successful !", currentUserInfo);
                            }
                        } else {
                            // The server refused the switch, so the helper is logged out and keeps
                            // no session for an account the server did not accept.
                            PZFacebookHelper.getInstance().logout();
                            if (mAccountListener != null) {
                                PZUserInfo userInfo = new PZUserInfo();
                                userInfo.setFacebookSocialData(socialData);
                                mAccountListener.onSwitchAccountFinish(code, jsonObject.optString("msg"), userInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PZFacebookHelper.getInstance().logout();
                        if (mAccountListener != null) {
                            PZUserInfo userInfo = new PZUserInfo();
                            userInfo.setFacebookSocialData(socialData);
                            mAccountListener.onSwitchAccountFinish(20011, "Parse data exception !", userInfo);
                        }
                    }
                } else {
                    PZFacebookHelper.getInstance().logout();
                    if (mAccountListener != null) {
                        PZUserInfo userInfo = new PZUserInfo();
                        userInfo.setFacebookSocialData(socialData);
                        // An empty reply reports 9999 here; social operations have no offline
                        // fallback.
                        mAccountListener.onSwitchAccountFinish(9999, "Account login request, http connect error !", userInfo);
                    }
                }
            }
        });
    }

    /**
     * Log in directly with a third-party social account (Facebook only)
     */
    public void socialLogin(final int loginType) {
        // Only init is required. Unlike switchAccount, no logged-in user is needed, since this
        // call is what produces one.
        if (!initialized) {
            Logger.d("Please call init before socialLogin.");
            if (mAccountListener != null) {
                mAccountListener.onSocialLoginFinish(999, "PZAccount not initialize !", null);
            }
            return;
        }

        // 10: Facebook
        if (loginType == PZType.TYPE_FACEBOOK) {
            PZFacebookHelper.getInstance().logout();
            PZFacebookHelper.getInstance().loginWithMeInfo(PZPlatform.getInstance().getActivity(), new PZFacebookHelper.FBLoginListener() {
                @Override
                public void onLoginFinish(int code, String msg, PZFacebookHelper.FBUserInfo userInfo) {
                    if (code == 0 && userInfo !=null) {
                        JSONObject json = PZAppData.getInstance().toJSON();
                        try {
                            json.put("gameId", config.getGameId());
                            json.put("deviceId", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
                            // A newly generated UUID is sent here, as in resetAccount, while
                            // switchAccount sends the stored one.
                            json.put("clientUuid", PZUtils.getNewDeviceUUID());
                            json.put("bindType", loginType);
                            json.put("accessToken", userInfo.getToken());

                            JSONObject bindInfo = new JSONObject();
                            bindInfo.put("id", userInfo.getId());
                            bindInfo.put("name", userInfo.getName());
                            bindInfo.put("email", userInfo.getEmail());
                            bindInfo.put("avatar", userInfo.getAvatar());
                            json.put("bindInfo", bindInfo);

                            PZUserInfo.PZUserSocialData socialData = new PZUserInfo.PZUserSocialData();
                            socialData.setId(userInfo.getId());
                            socialData.setName(userInfo.getName());
                            socialData.setEmail(userInfo.getEmail());
                            socialData.setAvatar(userInfo.getAvatar());

                            socialLoginExecute(json, socialData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (mAccountListener != null) {
                            mAccountListener.onSocialLoginFinish(code, msg, null);
                        }
                    }
                }
            });
        } else {
            Logger.w("Only support facebook social login !");
        }
    }

    /**
     * Handles the reply the same way as switchAccountExecute, but posts to the social login
     * endpoint and reports through onSocialLoginFinish. Neither this path nor switch emits the
     * login telemetry traces that login and resetAccount do.
     */
    private void socialLoginExecute(final JSONObject json, final PZUserInfo.PZUserSocialData socialData) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                Logger.d("PZAccount socialLogin request sent.");
                String result = HttpUtils.post(UrlConfig.accountSocialLoginUrl, json);
                Logger.d("PZAccount socialLogin response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            if (mAccountListener != null) {
                                mAccountListener.onSocialLoginFinish(0, "Social login successful !", currentUserInfo);
                            }
                        } else {
                            PZFacebookHelper.getInstance().logout();
                            if (mAccountListener != null) {
                                PZUserInfo userInfo = new PZUserInfo();
                                userInfo.setFacebookSocialData(socialData);
                                mAccountListener.onSocialLoginFinish(code, jsonObject.optString("msg"), userInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PZFacebookHelper.getInstance().logout();
                        if (mAccountListener != null) {
                            PZUserInfo userInfo = new PZUserInfo();
                            userInfo.setFacebookSocialData(socialData);
                            mAccountListener.onSocialLoginFinish(20011, "Parse data exception !", userInfo);
                        }
                    }
                } else {
                    PZFacebookHelper.getInstance().logout();
                    if (mAccountListener != null) {
                        PZUserInfo userInfo = new PZUserInfo();
                        userInfo.setFacebookSocialData(socialData);
                        mAccountListener.onSocialLoginFinish(9999, "Account login request, http connect error !", userInfo);
                    }
                }
            }
        });
    }


    /**
     * User account binding
     */
    public void bindAccount(final int loginType) {
        // The only precondition checked is a logged-in user, since the request below is identified
        // by that user's session key.
        if (!isLoggedin()) {
            Logger.d("PZAccount bindAccount user not login.");
            if (mAccountListener != null) {
                mAccountListener.onBindFinish(21001, "User not login.", null);
            }
            return;
        }

        // 10: Facebook
        if (loginType == PZType.TYPE_FACEBOOK) {
            PZFacebookHelper.getInstance().logout();
            PZFacebookHelper.getInstance().loginWithMeInfo(PZPlatform.getInstance().getActivity(), new PZFacebookHelper.FBLoginListener() {
                @Override
                public void onLoginFinish(int code, String msg, PZFacebookHelper.FBUserInfo userInfo) {
                    if (code == 0 && userInfo !=null) {
                        JSONObject json = PZAppData.getInstance().toJSON();
                        try {
                            // The account is identified by the current session key and stored
                            // device UUID instead of game id and install id. The profile and token
                            // come from the Facebook login just made.
                            json.put("clientUuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
                            json.put("sessionKey", currentUserInfo.getSessionKey());
                            json.put("bindType", loginType);
                            json.put("accessToken", userInfo.getToken());

                            JSONObject bindInfo = new JSONObject();
                            bindInfo.put("id", userInfo.getId());
                            bindInfo.put("name", userInfo.getName());
                            bindInfo.put("email", userInfo.getEmail());
                            bindInfo.put("avatar", userInfo.getAvatar());
                            json.put("bindInfo", bindInfo);

                            PZUserInfo.PZUserSocialData socialData = new PZUserInfo.PZUserSocialData();
                            socialData.setId(userInfo.getId());
                            socialData.setName(userInfo.getName());
                            socialData.setEmail(userInfo.getEmail());
                            socialData.setAvatar(userInfo.getAvatar());

                            bindAccountExecute(json, socialData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (mAccountListener != null) {
                            mAccountListener.onBindFinish(code, msg, null);
                        }

                    }
                }
            });
        } else {
            Logger.w("Only support bind facebook account !");
        }
    }

    /**
     * Posts the bind request. On success the server's updated user replaces currentUserInfo, and
     * isBound follows the bind list in that reply through parseResponse. Failures are handled as
     * in switchAccountExecute: Facebook logout, and a PZUserInfo holding only the attempted
     * Facebook data.
     */
    private void bindAccountExecute(final JSONObject json, final PZUserInfo.PZUserSocialData socialData) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                Logger.d("PZAccount bindAccount request sent.");
                String result = HttpUtils.post(UrlConfig.accountBindUrl, json);
                Logger.d("PZAccount bindAccount response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            if (mAccountListener != null) {
                                mAccountListener.onBindFinish(0, "Bind account successful !", currentUserInfo);
                            }
                        } else {
                            PZFacebookHelper.getInstance().logout();
                            if (mAccountListener != null) {
                                PZUserInfo userInfo = new PZUserInfo();
                                userInfo.setFacebookSocialData(socialData);
                                mAccountListener.onBindFinish(code, jsonObject.optString("msg"), userInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        PZFacebookHelper.getInstance().logout();
                        if (mAccountListener != null) {
                            PZUserInfo userInfo = new PZUserInfo();
                            userInfo.setFacebookSocialData(socialData);
                            mAccountListener.onBindFinish(20011, "Parse data exception !", userInfo);
                        }
                    }
                } else {
                    PZFacebookHelper.getInstance().logout();
                    if (mAccountListener != null) {
                        PZUserInfo userInfo = new PZUserInfo();
                        userInfo.setFacebookSocialData(socialData);
                        mAccountListener.onBindFinish(9999, "Account login request, http connect error !", userInfo);
                    }
                }
            }
        });
    }

    /**
     * User account unbinding
     */
    public void unbindAccount(final int loginType) {
        // Needs a logged-in user and then isBound; 21001 and 20016 tell the caller which check
        // failed.
        if (!isLoggedin()) {
            Logger.d("User not login, can't call unbindAccount interface !");
            if (mAccountListener != null) {
                mAccountListener.onUnbindFinish(21001, "User not login.", null);
            }
            return;
        }

        if (!isBound) {
            Logger.w("Current User not bound !");
            if (mAccountListener != null) {
                mAccountListener.onUnbindFinish(20016, "Current User not bound !", null);
            }
            return;
        }

        // 10: Facebook
        if (loginType == PZType.TYPE_FACEBOOK) {
            // This Facebook login supplies the id that is compared below with the one recorded on
            // the current user.
            PZFacebookHelper.getInstance().logout();
            PZFacebookHelper.getInstance().loginWithMeInfo(PZPlatform.getInstance().getActivity(), new PZFacebookHelper.FBLoginListener() {
                @Override
                public void onLoginFinish(int code, String msg, PZFacebookHelper.FBUserInfo userInfo) {
                    if (code == 0 && userInfo !=null) {
                        // Only the Facebook account already recorded on this user can be unbound.
                        // A different Facebook id, or none recorded, gets 40001 without any request.
                        if(currentUserInfo.getFacebookSocialData() != null){
                            // For example, with recorded id A and a new Facebook login as B, the
                            // listener gets 40001 and no request is made; the Facebook session
                            // stays logged in as B.
                            if(!currentUserInfo.getFacebookSocialData().getId().equals(userInfo.getId())){
                                if (mAccountListener != null) {
                                    mAccountListener.onUnbindFinish(40001, "unbind social account do not match with current social account", null);
                                }
                                return;
                            }
                            // The body uses the session key and stored device UUID, as in
                            // bindAccount, with the same profile fields and token.
                            JSONObject json = PZAppData.getInstance().toJSON();
                            try {
                                json.put("clientUuid", PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
                                json.put("sessionKey", currentUserInfo.getSessionKey());
                                json.put("bindType", loginType);
                                json.put("accessToken", userInfo.getToken());

                                JSONObject bindInfo = new JSONObject();
                                bindInfo.put("id", userInfo.getId());
                                bindInfo.put("name", userInfo.getName());
                                bindInfo.put("email", userInfo.getEmail());
                                bindInfo.put("avatar",userInfo.getAvatar());
                                json.put("bindInfo", bindInfo);

                                PZUserInfo.PZUserSocialData socialData = new PZUserInfo.PZUserSocialData();
                                socialData.setId(userInfo.getId());
                                socialData.setName(userInfo.getName());
                                socialData.setEmail(userInfo.getEmail());
                                socialData.setAvatar(userInfo.getAvatar());

                                unbindAccountExecute(json, socialData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Logger.d("facebook unbind userInfo message not found!");
                            if (mAccountListener != null) {
                                mAccountListener.onUnbindFinish(40001, "unbind social account do not match with current social account", null);
                            }
                        }

                    } else {
                        if (mAccountListener != null) {
                            mAccountListener.onUnbindFinish(code, msg, null);
                        }
                    }
                }
            });
        } else {
            Logger.w("Only support unbind facebook account !");
        }
    }

    /**
     * On success the reply replaces currentUserInfo and Facebook is logged out. On a server error,
     * only code 20019 also logs out of Facebook. Other codes, parse errors and empty replies leave
     * the Facebook session as it is. Each failure returns a PZUserInfo holding only the attempted
     * Facebook data.
     */
    private void unbindAccountExecute(final JSONObject json, final PZUserInfo.PZUserSocialData socialData) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                Logger.d("PZAccount unbindAccount request sent.");
                String result = HttpUtils.post(UrlConfig.accountUnbindUrl, json);
                Logger.d("PZAccount unbindAccount response=" + result);
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            // On KitKat and later, isBound is recomputed from this reply's bind
                            // list, so it drops to false once no bind entries remain.
                            currentUserInfo = parseResponse(jsonObject.optString("data"));
                            PZFacebookHelper.getInstance().logout();
                            if (mAccountListener != null) {
                                mAccountListener.onUnbindFinish(0, "Unbind account successful !", currentUserInfo);
                            }
                        } else {
                            if(code == 20019) {
                                PZFacebookHelper.getInstance().logout();
                            }
                            if (mAccountListener != null) {
                                PZUserInfo userInfo = new PZUserInfo();
                                userInfo.setFacebookSocialData(socialData);
                                mAccountListener.onUnbindFinish(code, jsonObject.optString("msg"), userInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mAccountListener != null) {
                            PZUserInfo userInfo = new PZUserInfo();
                            userInfo.setFacebookSocialData(socialData);
                            mAccountListener.onUnbindFinish(20011, "Parse data exception !", userInfo);
                        }
                    }
                } else {
                    if (mAccountListener != null) {
                        PZUserInfo userInfo = new PZUserInfo();
                        userInfo.setFacebookSocialData(socialData);
                        mAccountListener.onUnbindFinish(9999, "Account unbindAccount request, http connect error !", userInfo);
                    }
                }
            }
        });
    }

    /**
     * Get the current user's login status
     * @return true: user has login; false: user not login.
     */
    public boolean isLoggedin() {
        // Logged in means a current user with a non-empty user id. An offline user built from the
        // device UUID alone has no id, so after such an offline login this returns false.
        return currentUserInfo!=null && !TextUtils.isEmpty(currentUserInfo.getUserId());
    }

    /**
     * Get the current user's binding status
     * @return true: user has binded; false: user not binded.
     */
    public boolean isBound() {
        // Returns the flag as last set by a parsed reply or an offline path; logout does not
        // change it.
        return isBound;
    }

    /**
     * Builds a PZUserInfo from the data object of a successful reply and sets isNew and isBound
     * along the way. A JSONException stops parsing part way, but the partly filled user is still
     * saved and returned, so a normal return is never null.
     */
    private PZUserInfo parseResponse(String jsonString) {
        PZUserInfo userInfo = new PZUserInfo();
        try {
            JSONObject json = new JSONObject(jsonString);
            userInfo.setUserId(json.optString("fpid"));
            userInfo.setSessionKey(json.optString("sessionKey"));
            userInfo.setUserIdCreateTs(json.optLong("createTimeMs"));
            userInfo.setClientId(json.optString("clientUuid"));
            // optBoolean gives false when the flag is absent, so a reply without it does not count
            // as a new user.
            isNew = json.optBoolean("isNew");

            //Store the device uuid returned by the server locally
            PZUtils.setDeviceUuid(PZPlatform.getInstance().getActivity(), userInfo.getClientId());

            //parse binder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Reached only on KitKat and later. On older releases, bind entries are not read
                // and isBound keeps its previous value.
                JSONArray bindInfos = json.optJSONArray("bindInfos");
                // A missing or empty bindInfos array means no bindings, and the else branch clears
                // isBound.
                if (bindInfos != null && bindInfos.length() > 0) {
                    isBound = true;
                    for (int i = 0; i < bindInfos.length(); i++) {
                        // Each element is turned back into text and parsed again, so an element
                        // that is not a JSON object throws a JSONException here and ends parsing.
                        JSONObject bindJson = new JSONObject(bindInfos.get(i).toString());
                        PZUserInfo.PZUserSocialData facebookSocialData = null;
                        // bindType is read as text and converted, so both 10 and "10" in the reply
                        // select the Facebook case.
                        switch (Integer.valueOf(bindJson.optString("bindType"))) {
                            case PZType.TYPE_FACEBOOK:
                                facebookSocialData = new PZUserInfo.PZUserSocialData();
                                // bindInfo is also read as text and parsed again, so it may arrive
                                // either as a nested object or as a string holding JSON.
                                JSONObject bindInfo = new JSONObject(bindJson.optString("bindInfo"));
                                facebookSocialData.setId(bindInfo.optString("id"));
                                facebookSocialData.setName(bindInfo.optString("name"));
                                facebookSocialData.setEmail(bindInfo.optString("email"));
                                facebookSocialData.setAvatar(bindInfo.optString("avatar"));

                                break;
                            default:
                                break;
                        }
                        // Only a Facebook entry stores its data, so an entry of another bind
                        // type after it keeps the Facebook data.
                        if (facebookSocialData != null) userInfo.setFacebookSocialData(facebookSocialData);
                    }
                } else {
                    isBound = false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the catch, so a reply that failed to parse still overwrites the stored user
        // with the partial one.
        saveLocalUserInfo(PZPlatform.getInstance().getActivity(), userInfo);
        return userInfo;
    }

    /**
     * Forwards activity results to the Facebook helper
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hosts forward their Activity results here, and they are passed to the Facebook helper
        // unchanged.
        PZFacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Log out of the current account
     */
    public void logout() {
        // Ends the Facebook session, clears the in-memory user and reports 0. The user saved in
        // SharedPreferences is not removed, so a later offline login or getOfflineUser still reads
        // it, and isBound is also left as it was.
        PZFacebookHelper.getInstance().logout();
        currentUserInfo = null;
        if (mAccountListener != null) {
            mAccountListener.onLogoutFinish(0, "PZAccount logout successful !");
        }
    }

    /**
     * Only stores the flag that isSandbox() returns.
     */
    public void setEnvironment(boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public boolean isSandbox() {
        return this.isSandbox;
    }

    /**
     * Processing offline login
     */
    private void handleOfflineLogin(){
        // Offline mode must be enabled in the config; otherwise the caller gets 9999 and a null
        // user.
        if (config.isOfflineEnable()) {
            Logger.i("PZAccount login offlineMode.");
            // Uses the last user saved by parseResponse or handleOfflineReset. If none is saved,
            // or it cannot be read, a bare user carrying only the device UUID is used instead, and
            // that user is not saved.
            currentUserInfo = readLocalUserInfo(PZPlatform.getInstance().getActivity());
            if (currentUserInfo == null) {
                currentUserInfo = new PZUserInfo();
                currentUserInfo.setClientId(PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
            }

            // With no bind list available offline, isBound depends only on whether the restored
            // user carries Facebook data.
            if (currentUserInfo.getFacebookSocialData() == null) {
                isBound = false;
            } else {
                isBound =true;
            }

            if (mAccountListener != null) {
                // Code 20000 marks an offline success, distinct from the 0 of an online login, so
                // callers can tell the two apart.
                mAccountListener.onLoginFinish(20000, "Offline login successful !", currentUserInfo);
            }
        } else {
            if (mAccountListener != null) {
                mAccountListener.onLoginFinish(9999, "Account login request, http connect error !", null);
            }
        }
    }

    /**
     * Processing offline reset
     */
    private void handleOfflineReset(){
        // With offline mode on, an offline reset starts a new identity: a refreshed device UUID,
        // no server id and no bindings.
        if(config.isOfflineEnable()) {
            Logger.i("PZAccount reset offlineMode.");
            currentUserInfo = new PZUserInfo();
            currentUserInfo.setClientId(PZUtils.refreshDeviceUUID(PZPlatform.getInstance().getActivity()));
            isBound = false;

            // Saving here means a later offline login restores this fresh user instead of the one
            // from before the reset.
            saveLocalUserInfo(PZPlatform.getInstance().getActivity(), currentUserInfo);
            if(mAccountListener!=null){
                mAccountListener.onResetFinish(20000, "Offline reset account successful !", currentUserInfo);
            }
        }else{
            if(mAccountListener!=null){
                mAccountListener.onResetFinish(9999, "Account reset request, http connect error !", null);
            }
        }
    }

    /**
     * Reads the saved user without touching currentUserInfo or isBound. With nothing saved, it
     * returns a bare user carrying the device UUID, which is not stored.
     */
    public PZUserInfo getOfflineUser() {
        PZUserInfo userInfo =  readLocalUserInfo(PZPlatform.getInstance().getActivity());
        if (userInfo == null) {
            userInfo = new PZUserInfo();
            userInfo.setClientId(PZUtils.getDeviceUUID(PZPlatform.getInstance().getActivity()));
        }
        return userInfo;
    }

    /**
     * Returns null when nothing is stored, the stored text is empty, or deserialization throws any
     * exception; the callers then use a bare user.
     */
    private PZUserInfo readLocalUserInfo(Context context){
        String pzCurrentUser = context.getSharedPreferences(PZ_ACCOUNT_PREFS, Context.MODE_PRIVATE).getString(PZ_ACCOUNT_USER, null);
        PZUserInfo userInfo = null;
        if(!TextUtils.isEmpty(pzCurrentUser)) {
            try {
                userInfo = (PZUserInfo) ObjectSerializer.deserialize(pzCurrentUser);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    /**
     * Serializes the whole PZUserInfo into one string under PZ_ACCOUNT_USER. apply() updates the
     * in-memory preferences at once and writes to disk in the background. Any exception, including
     * one from serialization, is only printed, so a failed save leaves the previously stored user
     * in place.
     */
    private void saveLocalUserInfo(Context context, PZUserInfo userInfo) {
        try {
            SharedPreferences sharedPref  = context.getSharedPreferences(PZ_ACCOUNT_PREFS, Context.MODE_PRIVATE);
            sharedPref.edit().putString(PZ_ACCOUNT_USER, ObjectSerializer.serialize(userInfo)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder for the single instance, which is created when this class is initialized on the first
     * getInstance call.
     */
    private static final class PZAccountHolder {
        private static PZAccount INSTANCE = new PZAccount();
    }
}
