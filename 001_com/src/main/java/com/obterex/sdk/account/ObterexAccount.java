/*
 * Implements the account module as one eager singleton that routes login, registration, binding,
 * unbinding and password requests and reports their results to a single static Delegate.
 * initialize copies JSON config into feature flags, and openSession must run after setDelegate and
 * before any login. Requests go either straight to ObterexSession.authenticate/unbind or first
 * through the "Social.login" SDK API to obtain a uid and access token. Session events come back
 * through the protected on* methods, which hand results to WindowManager when a matching window is
 * in its stack and otherwise to the delegate. Bind results meant for the user center wait in a
 * static JobQueue until runJobsInQueue drains it.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings from initialize are instance fields, but the delegate, the job queue and the cached
 * account types are static, so every caller shares them.
 */
public class ObterexAccount extends BaseModule {
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    private static final String MODULE_TAG = "ACCOUNT";


    /**
     * Every result path calls this without a null check except backOnmainLoginUI, so it must be
     * set through setDelegate before any request whose result comes back here.
     */
    private static Delegate delegate;
    /**
     * Holds at most one pending bind result: both bind callbacks clear it before adding their job,
     * and runJobsInQueue empties it.
     */
    private static final JobQueue jobQueue = new JobQueue();

    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * Defaults to 259,200,000 ms (three days). The int product fits before it widens to long.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private String fanpageUrl;
    /**
     * Set only by onOpenSession when it starts a forced bind. It makes the next bind result
     * outside the user center go to the delegate as a login success, and that result clears it.
     */
    private boolean forceBindingFlag;
    private boolean enableCheckSession = true;
    public boolean showEmail = true;
    public boolean showGuest = true;



    /**
     * Filled by the first successful retrieve_signin_methods response and then returned for every
     * later call without a new request.
     */
    private static Set<ObterexAccountType> availableAccountTypes;



    private static final ObterexAccount instance = new ObterexAccount();


    public static ObterexAccount getInstance() {
        return instance;
    }



    /**
     * Each key is optional and keeps its default when absent. getBoolean/getLong throw
     * JSONException on a value of the wrong type, which leaves moduleInitialized false while the
     * fields already read stay changed.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {

        // An empty endpoint string is ignored, so the endpoint already held by
        // RuntimeConstantsUtils stays in use.
        if(config.has("passport_client_api_endpoint")) {
            String passportUrl = config.getString("passport_client_api_endpoint");
            if(!TextUtils.isEmpty(passportUrl)){
                RuntimeConstantsUtils.setPassportClientEndpoint(passportUrl);
            }
        }

        if (config.has("enable_welcome_msg")) {
            enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
            Log.e("suiyi","enable_welcome_msg:"+enableWelcomeMessage);
        }
        else {
            Log.e("suiyi","enable_welcome_msg not in ");
        }


        // The delay is read only when the enable key is present. For example,
        // force_binding_after_seconds = 3600 gives 3,600,000 ms.
        if (config.has("enable_force_binding_window")) {
            enableForceBinding = config.getBoolean("enable_force_binding_window");
            if (config.has("force_binding_after_seconds")) {
                forceBindingAfterMillis = config.getLong("force_binding_after_seconds") * 1000;
            }
        }


        if (config.has("enable_bind_account")) {
            enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
        }
        if (config.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
        }


        if (config.has("enable_change_password")) {
            enableChangePassword = config.getBoolean("enable_change_password");
        }



        if (config.has("enable_logout")) {
            enableLogoutInUserCenter = config.getBoolean("enable_logout");
        }


        if (config.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = config.getBoolean("enable_switch_to_bound_account");
        }


        // Both keys must be present; with only one of them, the fanpage flag and URL keep their
        // defaults.
        if (config.has("enable_fanpage") && config.has("fanpage_url")) {
            enableFanpage = config.getBoolean("enable_fanpage");
            fanpageUrl = config.getString("fanpage_url");
        }

        if (config.has("enable_check_session")) {
            enableCheckSession = config.getBoolean("enable_check_session");
        }

        if (config.has("show_email")){
            showEmail = config.getBoolean("show_email");
        }

        if (config.has("show_guest")){
            showGuest = config.getBoolean("show_guest");
        }

        // These two fields are set last, so the module counts as initialized only after every key
        // above has parsed.
        moduleConfig = config;
        moduleInitialized = true;
    }


    /**
     * Each result is reported through these callbacks. Many go only to open SDK windows when those
     * windows are in the WindowManager stack.
     */
    public interface Delegate {
        void onLoginSuccess(ObterexSession session);
        void onLoginError(ObterexError error);
        void onBindAccountSuccess(ObterexSession session);
        void onBindAccountError(ObterexError error);
        void onUnbindAccountSuccess(ObterexSession session);
        void onUnbindAccountError(ObterexError error);
        void onOpenSession(boolean isLoggedIn);
        void onLogout();
        void onResetPasswordPending(String fpid);
        void onResetPasswordError(ObterexError error);
        void onCloseUserCenter();

        /**
         * result is false with a null list when the request or the parsing fails.
         */
        void onBindSocialInfo(boolean result,List<String> tags);
    }

    /**
     * The delegate is stored statically, so a later call replaces the listener for every caller.
     */
    public void setDelegate(Delegate delegate) {
        LogUtil.LogToFile(delegate.getClass().getSimpleName(), "setDelegate", MODULE_TAG);
        ObterexAccount.delegate = delegate;
    }

    /**
     * Without a delegate this returns before opening the session, so login, which checks isOpened,
     * will also refuse to run.
     */
    public void openSession() {
        if (delegate == null) {
            Log.e(LOG_TAG, "Delegate not set, please call setDelegate() first.");
            return;
        }

        LogUtil.LogToFile(null, "openSession", MODULE_TAG);
        ObterexSession.getInstance().open();
    }


    /**
     * Does nothing, and calls no callback, when no user is logged in. Otherwise it asks for
     * get_account_info for the current fpid and game.
     */
    public void bindSocialInfo(){
        if(getInstance().isUserLoggedIn()){
            HashMap<String,String> params = new HashMap<String, String>();
            params.put("game_id", ContextUtils.getGameId());
            params.put("fpid", getInstance().getSession().getFpid());
            params.put("method", "get_account_info");

            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    Log.e("get_account_info", "bindSocialInfo:" + data.toString());
                    List<String> platformIds = new ArrayList<String>();
                    try {
                        // A response without platform_ids throws here and is reported as false
                        // with a null list. Empty ids in the array are skipped.
                        JSONArray platformIdArray = data.getJSONArray("platform_ids");
                        for(int i = 0;i<platformIdArray.length();i++){
                            String id = platformIdArray.optString(i);
                            if(!TextUtils.isEmpty(id)){
                                platformIds.add(id);
                            }
                        }

                        delegate.onBindSocialInfo(true,platformIds);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        delegate.onBindSocialInfo(false,null);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    Log.e("get_account_info", "bindSocialInfo onerror:" + error.toJsonString());
                    delegate.onBindSocialInfo(false,null);
                }
            });

        }
    }

    /**
     * With no account type, the overload below opens the login window.
     */
    public void login() {
        LogUtil.LogToFile(null, "login", MODULE_TAG);
        login(null, null);
    }

    public void loginEmail(){
        WindowManager.getInstance().showEmailAccount();
    }

    public void login(final ObterexAccountType accountType) {
        LogUtil.LogToFile(accountType.getSocialType(), "login", MODULE_TAG);
        login(accountType, null);
    }

    /**
     * Returns silently if a user is already logged in, and logs an error if the session is not
     * open. A null type shows the login window, and Email without parameters shows the email
     * window. Social types first run the SDK "Social.login" API and then authenticate. Other types
     * authenticate directly with the given parameters.
     */
    public void login(final ObterexAccountType accountType, Map<String, String> parameters) {
        if (isUserLoggedIn()) {
            return;
        }

        if (getSession().isOpened() == false) {
            Log.e(LOG_TAG, "Session not open, please call openSession() first().");
            return;
        }

        if (accountType == ObterexAccountType.Email && parameters == null) {
            WindowManager.getInstance().showEmailAccount();
            return;
        }
        if(accountType == null){
            WindowManager.getInstance().showLogin();
            return;
        }

        // Social login needs an external profile first. Its uid and access_token fields are
        // required, and a missing field becomes ErrorUnspecific through onLoginError.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {

                @Override
                public void onSuccess(JSONObject userProfile) {
                    LogUtil.d(LOG_TAG, "Social Login Success user.toJson = " + userProfile.toString());
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        // platform_id is the platform prefix joined to the uid by a colon, for
                        // example "<platform>:12345".
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
                        params.put("access_token", userProfile.getString("access_token"));
                        if(userProfile.has("email")){
                            params.put("platform_email",userProfile.getString("email"));
                        }
                        params.put("os", "android");
                        if(userProfile.has("name")){
                            params.put("platform_name",userProfile.getString("name"));
                        }

                        // 登录时要同时返回绑定信息
                        params.put("require_bound_info", "true");

                        getSession().authenticate(accountType, params);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        onLoginError(ObterexError.ErrorUnspecific);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    onLoginError(error);
                }
            });
        }
        else {
            // The caller's map is modified in place: "method" and "require_bound_info" are added
            // to it.
            if (parameters == null) {
                parameters = new HashMap<String, String>();
            }
            parameters.put("method", accountType.getApi());
            // 登录时要同时返回绑定信息
            parameters.put("require_bound_info", "true");
            getSession().authenticate(accountType, parameters);
        }
    }

    /**
     * Same preconditions as login, but it logs them. It authenticates as an Email account with
     * method "signup".
     */
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            Log.e(LOG_TAG, "User has already logged in, try to logout first.");
            return;
        }

        if (!getSession().isOpened()) {
            Log.e(LOG_TAG, "Session not open, please call openSession() first.");
            return;
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "signup");

        parameters.put("email", email);
        parameters.put("password", password);

        getSession().authenticate(ObterexAccountType.Email, parameters);
    }

    /**
     * The guid is a hash of the Android id plus the current time in milliseconds, so each call
     * stores a different value under "guid" before the Express login.
     */
    public void createNewExpressAccount(){
        Context context = ContextUtils.getCurrentActivity();
        String androidId = DeviceUtils.getAndroidId(context);
        String guid = DeviceUtils.md5(androidId + Long.toString(System.currentTimeMillis()));
        LocalStorageUtils.save("guid", guid);
        login(ObterexAccountType.Express);
    }

    /**
     * A social account is signed out of its platform through "Social.logout" before the session
     * logout. A user who is not logged in gets only a warning.
     */
    public void logout() {
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }

        LogUtil.LogToFile(null, "logout", MODULE_TAG);
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, socialParams);
        }
        session.logout();
    }

    public void bind() {
        LogUtil.LogToFile(null, "bind", MODULE_TAG);
        bind(null, null);
    }

    public void bind(final ObterexAccountType accountType) {
        bind(accountType, null);
    }

    /**
     * Requires a logged-in user; otherwise it only logs. A null type opens the bind window, and
     * Express is refused with ErrorUnspecific. Social types sign in to the platform and
     * authenticate with the current fpid. Other types are sent as "signup" with the fpid attached.
     */
    public void bind(final ObterexAccountType accountType, Map<String, String> parameters) {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            return;
        }

        if(accountType == null){
            WindowManager.getInstance().showBind();
            return;
        }

        LogUtil.LogToFile(accountType.getSocialType(), "bind", MODULE_TAG);

        // Express cannot be the target of a bind. The error goes through onBindAccountError, so a
        // pending forced bind is still ended there.
        if (accountType.equals(ObterexAccountType.Express)) {
            onBindAccountError(ObterexError.ErrorUnspecific );
            return;
        }

        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    LogUtil.d(LOG_TAG, "Social Login Success user.toJson = " + userProfile.toString());
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("method", accountType.getApi());

                        params.put("fpid", getSession().getFpid());

                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid")));
                        params.put("access_token", userProfile.getString("access_token"));

                        if(userProfile.has("email")){
                            params.put("platform_email",userProfile.getString("email"));
                        }

                        params.put("os", "android");
                        if(userProfile.has("name")){
                            params.put("platform_name",userProfile.getString("name"));
                        }

                        // 绑定时也要返回绑定信息
                        params.put("require_bound_info", "true");

                        getSession().authenticate(accountType, params);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        onBindAccountError(ObterexError.FailedToBindWithSocialID);
                    }
                }

                @Override
                public void onError(ObterexError error) {
                    // Every platform error is reported as FailedToBindWithSocialID, whatever the
                    // original error was.
                    onBindAccountError(ObterexError.FailedToBindWithSocialID);
                }
            });
        }
        else {
            // As in login, the caller's map gains "method" and "fpid".
            if (parameters == null) {
                parameters = new HashMap<String, String>();
            }
            parameters.put("method", "signup");

            parameters.put("fpid", getSession().getFpid());

            getSession().authenticate(accountType, parameters);
        }
    }

    /**
     * Finds the identifier to unbind and then calls the two-argument overload. Email uses the
     * session email. Social signs in to the platform to learn the uid. Any other group reports
     * UnknownAccountType. For the Email and Social branches, a user who is not logged in gets
     * UserNotLoggedIn through the delegate.
     */
    public void unbind(final ObterexAccountType accountType) {
        LogUtil.LogToFile(accountType.getSocialType(), "unbind", MODULE_TAG);

        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }

        // A session without an email reports EmailNotFound instead of sending a request.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            if (ObterexSession.getInstance().getEmail() != null) {
                platformIdOrEmail = ObterexSession.getInstance().getEmail();
                unbind(accountType, platformIdOrEmail);
            }
            else{
                Log.e(LOG_TAG, "Unbind with email called when email in session is null");
                delegate.onUnbindAccountError(ObterexError.EmailNotFound);
                return;
            }
        }
        else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle socialParams = new Bundle();
            socialParams.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {
                @Override
                public void onSuccess(JSONObject userProfile){
                    LogUtil.d(LOG_TAG, "Social Login Success user.toJson = " + userProfile.toString());
                    String uid;
                    try {
                        uid = userProfile.getString("uid");
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        onUnbindAccountError(ObterexError.FailedToUnBindWithSocialID);
                        return;
                    }
                    // Builds the same "<platform>:<uid>" form that login sends as platform_id.
                    platformIdOrEmail = String.format("%s:%s", accountType.getSocialPlatform(), uid);
                    unbind(accountType, platformIdOrEmail);
                }

                @Override
                public void onError(ObterexError error){
                    onUnbindAccountError(ObterexError.FailedToUnBindWithSocialID);
                }
            });
            return;
        }
        else{
            Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }
    }

    /**
     * The session's email and session key are read directly from ObterexSession. For Email
     * accounts the second argument is never used.
     */
    public void unbind(final ObterexAccountType accountType, String platformIdOrEmail) {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in when trying to unbind");
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            // check whether input is already in platform_id format
            String[] array = platformIdOrEmail.split(":");
            // "xx:".indexOf(":") is 2. A bare id such as "12345" has indexOf -1 and one split
            // part, so it becomes "<platform>:12345". An id like "ab:123" splits into two parts
            // and is kept as given.
            if (platformIdOrEmail.indexOf(":") != "xx:".indexOf(":") && array.length == 1) {
                platformIdOrEmail = accountType.getSocialPlatform() + ":" + platformIdOrEmail;
            }
            params.put("platform_id", platformIdOrEmail);
        }
        else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
            params.put("email", ObterexSession.getInstance().getEmail());
        }
        else{
            Log.e(LOG_TAG, "Unbind dont support this accountType: " + accountType);
            delegate.onUnbindAccountError(ObterexError.UnknownAccountType);
            return;
        }
        params.put("method", "unbind");
        params.put("session_key", ObterexSession.getInstance().getSessionKey());

        // The logged copy drops session_key and adds the account type, so the key never reaches
        // the log file.
        Map mapForLog = new HashMap(params);
        mapForLog.remove("session_key");
        mapForLog.put("accountType", accountType.getSocialType());
        LogUtil.LogToFile(new JSONObject(mapForLog).toString(), "unbind", MODULE_TAG);
        ObterexSession.getInstance().unbind(accountType, params);
    }

    /**
     * The log entry holds only masked placeholders. The request carries game id, game key, the
     * current fpid and both passwords.
     */
    public void changePassword(String oldPassword, String newPassword) {
        JSONObject mapForLog = new JSONObject();
        try {
            mapForLog.put("oldPassword", "******");
            mapForLog.put("newPassword", "******");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.LogToFile(mapForLog.toString(), "changePassword", MODULE_TAG);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("game_key", ContextUtils.getGameKey());
        parameters.put("method", "change_password");
        parameters.put("fpid", ObterexSession.getInstance().getFpid());
        parameters.put("old_password", oldPassword);
        parameters.put("new_password", newPassword);
        // The response must carry "fpid". A missing fpid becomes FailedChangePassword, while a
        // request error is passed on unchanged.
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    LogUtil.d(LOG_TAG, "changePassword success = " + data.toString());
                    String fpid = data.getString("fpid");
                    onChangePasswordPending(fpid);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    onChangePasswordError(ObterexError.FailedChangePassword);
                }
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.d(LOG_TAG, "changePassword error = " + error.toString());
                onChangePasswordError(error);
            }
        });
    }

    /**
     * Unlike changePassword, the email is logged as given. A response without "fpid" becomes
     * FailedToParseAccountResponse.
     */
    public void resetPassword(String email) {
        JSONObject mapForLog = new JSONObject();
        try {
            mapForLog.put("email", email);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.LogToFile(mapForLog.toString(), "resetPassword", MODULE_TAG);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "reset_password");
        parameters.put("email", email);
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    String fpid = data.getString("fpid");
                    onResetPasswordPending(fpid);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onResetPasswordError(error);
            }
        });
    }

    public void showUserCenter() {
        if (!isUserLoggedIn()) {
            Log.e(LOG_TAG, "User is not logged in.");
            return;
        }
        LogUtil.LogToFile(null, "showUserCenter", MODULE_TAG);
        WindowManager.getInstance().showUserCenter();
    }

    public interface OnGetAccountTypesListener {
        void onSuccess(Set<ObterexAccountType> accountTypes);
        void onError(ObterexError error);
    }

    /**
     * A cached set is returned at once and synchronously. Otherwise the listener is called from
     * the request's callback, and only a successful parse fills the cache.
     */
    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
            return;
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "retrieve_signin_methods");
        parameters.put("game_id", ContextUtils.getGameId());
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    JSONArray types = data.getJSONArray("signin_methods");
                    if (types == null) {
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                    }
                    else {
                        // Names are lower-cased before ObterexAccountType.fromString. Unknown
                        // names are skipped with a warning.
                        availableAccountTypes = new HashSet<ObterexAccountType>();
                        for (int i = 0; i < types.length(); i++) {
                            String type = types.getString(i).toLowerCase();
                            ObterexAccountType accountType = ObterexAccountType.fromString(type);
                            if (accountType == null) {
                                Log.w(LOG_TAG, "Unrecognized account type: " + type);
                                continue;
                            }

                            // Social types are kept only when their "social" helper module is
                            // enabled, keyed by the lower-cased enum name. Other groups are always
                            // added.
                            if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                                boolean enabled = ObterexSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase());
                                if (enabled == true) {
                                    availableAccountTypes.add(accountType);
                                }
                                else {
                                    Log.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
                                }
                            }
                            else {
                                availableAccountTypes.add(accountType);
                            }
                        }
                        listener.onSuccess(availableAccountTypes);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                listener.onError(error);
            }
        });
    }



    /**
     * Logged-in state is taken from the session's active flag; this class keeps no login state of
     * its own.
     */
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }



    public void needSocialReLogin() {
        WindowManager.getInstance().showSwitchToBoundAccount();
    }

    /**
     * Signs in to the current session's social platform again. A matching platform id
     * re-authenticates. A different one is stored in the session, and the mismatch window asks the
     * user what to do. Any failure reports onOpenSession(false).
     */
    public void socialReLogin() {
        final ObterexAccountType accountType = getSession().getAccountType();
        Bundle socialParams = new Bundle();
        socialParams.putString("social_type", accountType.getSocialType());
        ObterexSdk.callApi("Social.login", socialParams, new ObterexCallback() {

            @Override
            public void onSuccess(JSONObject userProfile) {
                try {
                    ObterexSession session = getSession();
                    String platformId = String.format("%s:%s", accountType.getSocialPlatform(), userProfile.getString("uid"));
                    String accessToken = userProfile.getString("access_token");
                    String name = null;
                    String email = null;
                    if(userProfile.has("email")){
                        email = userProfile.getString("email");
                    }
                    if(userProfile.has("name")){
                        name = userProfile.getString("name");
                    }

                    // Compared in the same "<platform>:<uid>" form that login sends, so the stored
                    // snsId must use that form.
                    if (platformId.equals(getSession().getSnsId())) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("method", accountType.getApi());
                        params.put("platform_id", platformId);
                        params.put("access_token", accessToken);
                        params.put("os", "android");
                        if (email != null)
                            params.put("platform_email",email);
                        if(name != null)
                            params.put("platform_name",name);

                        // 再次登陆也要返回绑定信息
                        params.put("require_bound_info", "true");

                        session.authenticate(accountType, params);
                    }
                    else {
                        // These stored values are what onAccountMismatchContinue later sends to
                        // authenticate.
                        session.setSnsId(platformId);
                        session.setSnsAccessToken(accessToken);
                        session.setSnsName(name);
                        WindowManager.getInstance().showAccountMismatch();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                onOpenSession(false);
            }
        });
    }

    /**
     * Falls back to Express on the existing session, saves it, and reports it as an opened,
     * logged-in session followed by a login success.
     */
    public void onSwitchToSocialLoginCancel() {
        ObterexSession session = getSession();
        session.setAccountType(ObterexAccountType.Express);
        session.save();
        delegate.onOpenSession(true);
        onLoginSuccess(session);
    }

    public void onAccountMismatchCancel() {
        socialReLogin();
    }

    /**
     * Uses the sns id, token and name stored by socialReLogin, so it must follow a mismatch found
     * there.
     */
    public void onAccountMismatchContinue() {
        ObterexSession session = getSession();
        ObterexAccountType accountType = session.getAccountType();
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", accountType.getApi());
        params.put("platform_id", session.getSnsId());
        params.put("access_token", session.getSnsAccessToken());
        if (session.getSnsName() != null) {
            params.put("platform_name", session.getSnsName());
        }

        // 再次登陆也要返回绑定信息
        params.put("require_bound_info", "true");

        session.authenticate(accountType, params);
    }

    /**
     * The delegate learns the open state first. A logged-in session is then either sent to a
     * forced bind, when enabled and the time since first login exceeds forceBindingAfterMillis, or
     * reported as a login success.
     */
    protected void onOpenSession(boolean isLoggedIn) {
        delegate.onOpenSession(isLoggedIn);

        if (isLoggedIn) {
            // Example: first login at 1,000 ms and now 259,201,001 ms gives 259,200,001 ms, which
            // is above the default threshold, so bind() runs.
            long millisSinceFirstLogin = System.currentTimeMillis() - getSession().getFirstLoginMillis();
            if (enableForceBinding && millisSinceFirstLogin > forceBindingAfterMillis) {
                forceBindingFlag = true;
                bind();
            }
            else {
                onLoginSuccess(getSession());
            }
        }
    }

    /**
     * The fpid is saved locally before anyone is notified. An open login window is told first,
     * then the SDK login log, then the delegate.
     */
    protected void onLoginSuccess(ObterexSession session) {

         LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());


        if (WindowManager.getInstance().getStackSize() == 0) {
            // user doesn't have a login window
        }
        else {
            WindowManager.getInstance().onLoginSuccess();
        }

        ObterexSdk.logUserLogin(session.getFpid());
        delegate.onLoginSuccess(session);
        if (enableWelcomeMessage) {
            // The welcome runs 2000 ms later on the main looper, so it is built on the UI thread
            // even when login finished elsewhere.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginWelcome();
                }
            }, 2000);
        }
    }

    /**
     * Goes to the main login window when it is in the stack, otherwise to the delegate. Exactly
     * one of them is told.
     */
    protected void onLoginError(ObterexError error) {
        if (WindowManager.getInstance().isMainLoginInStack()) {
            WindowManager.getInstance().onLoginError(error);
        }
        else {
            delegate.onLoginError(error);
        }
    }

    /**
     * Outside the user center the delegate is told at once, and a forced bind ends as a login
     * success. Inside it, the delegate call waits in the job queue until runJobsInQueue, after the
     * window has been notified.
     */
    protected void onBindAccountSuccess(final ObterexSession session) {
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(session);
            }
            else {
                delegate.onBindAccountSuccess(session);
            }
            return;
        }
        jobQueue.clear();
        jobQueue.add(new JobQueue.Job() {
            @Override
            public void run() {
                delegate.onBindAccountSuccess(session);
            }
        });
        WindowManager.getInstance().onBindAccountSuccess();
    }

    /**
     * Mirrors onBindAccountSuccess. A forced bind that fails still reports onLoginSuccess, so
     * login is not blocked by the bind.
     */
    protected void onBindAccountError(final ObterexError error) {
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag) {
                forceBindingFlag = false;
                delegate.onLoginSuccess(getSession());
            }
            else {
                delegate.onBindAccountError(error);
            }
            return;
        }
        jobQueue.clear();
        jobQueue.add(new JobQueue.Job() {
            @Override
            public void run() {
                delegate.onBindAccountError(error);
            }
        });
        WindowManager.getInstance().onBindAccountError(error);
    }

    protected void onUnbindAccountSuccess(ObterexSession session) {
        delegate.onUnbindAccountSuccess(session);
    }

    protected void onUnbindAccountError(ObterexError error) {
        delegate.onUnbindAccountError(error);
    }

    /**
     * Password-change results reach only an open change-password window; the delegate has no
     * callback for them.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
            return;
        }
    }

    protected void onChangePasswordError(ObterexError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
            return;
        }
    }

    /**
     * Reset results go to the reset-password window when it is in the stack, otherwise to the
     * delegate.
     */
    protected void onResetPasswordPending(String fpid) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        }
        else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(ObterexError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        }
        else {
            delegate.onResetPasswordError(error);
        }
    }

    /**
     * The user center window is updated before the SDK logout log and the delegate callback.
     */
    protected void onLogout() {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }
        ObterexSdk.logUserLogout();
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }



    /**
     * Reports ObterexError.LoginCannel as a login error when a delegate is set; otherwise it does
     * nothing.
     */
    public void backOnmainLoginUI(){
        if(delegate != null){
            delegate.onLoginError(ObterexError.LoginCannel);
        }
    }


    ///////////////////////////////////
    // Define Login success welcome  //
    ///////////////////////////////////

    private void showLoginWelcome() {
        // Shows a top banner over the current activity. The "{}" in the welcome string resource is
        // replaced with the fpid, the email, or the social name plus the type name. It stops early
        // when there is no window or no opened typed session.
        Activity activity = ContextUtils.getCurrentActivity();
        final Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);

        String welcomeText = activity.getResources().getString(ResourceUtils.getStringId(activity, "fp__account_login_welcome"));
        ObterexSession session = getSession();
        if (session.isOpened() == false || session.getAccountType() == null) {
            return;
        }

        // A Social session without a stored name falls back to the fpid, like Express.
        switch (session.getAccountType().getGroup()) {
            case Express:
                // replaceAll treats its first argument as a regular expression, so the braces are
                // escaped. The Email and Social-name branches use literal replace.
                welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
                break;

            case Email:
                welcomeText = welcomeText.replace("{}", session.getEmail());
                break;

            case Social:
                if (session.getSnsName() == null) {
                    welcomeText = welcomeText.replaceAll("\\{\\}", session.getFpid());
                }
                else {
                    welcomeText = welcomeText.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
                }
                break;

            default:
                Log.e(LOG_TAG, "Error in showLoginWelcome(): Unknown login type.");
                break;
        }

        TextView welcomeTextView = (TextView) view.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
        if (welcomeText == null) {
            return;
        }
        welcomeTextView.setText(welcomeText);
        final PopupWindow welcomePopup = new PopupWindow(view);
        if (welcomePopup != null) {
            welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // The height is 200 pixels; the width fills the parent.
            welcomePopup.setHeight(200);
            welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide"));

            // Close popup after 3 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dismiss timer uses a plain Handler, so it runs on the looper of the
                    // calling thread, here the main looper. It only dismisses a popup that is
                    // still showing.
                    if (welcomePopup != null && welcomePopup.isShowing()) {
                        welcomePopup.dismiss();
                    }
                }
            }, 3000);

            // Placing the popup at the visible frame's top keeps the banner below the status bar.
            Rect rectangle = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // Showing a popup on a finishing activity is skipped; the dismiss timer then finds
            // nothing showing.
            if (activity.isFinishing()) {
                Log.e(LOG_TAG, "show welcome error，activity is finishing.");
                return;
            }
            welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rectangle.top);
        }

    }



    /**
     * The user-center settings below return the values set by initialize, or their defaults if a
     * key was absent.
     */
    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Lifecycle events are passed to WindowManager only.
     */
    @Override
    public void onPause() {
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        WindowManager.getInstance().onResume();
    }

    /**
     * Runs queued jobs on the calling thread until poll returns null. Since the bind callbacks
     * keep at most one job, this usually runs one delegate call.
     */
    public  void  runJobsInQueue(){
        for(;;){
            JobQueue.Job job = jobQueue.poll();
            if(job == null){
                break;
            }
            job.run();
        }
    }

    /**
     * Scratch value for unbind(ObterexAccountType). It is written just before each use.
     */
    private String platformIdOrEmail = null;
}
