/*
 * Keeps the single logged-in account for the process and persists it as a serialized object in the
 * local storage. open() copies a stored copy's fields into the singleton. It then either re-runs
 * the social login, asks the passport to check the key, or accepts the session at once, depending
 * on the type and the account module's switches. authenticate(), unbind() and logout() change the
 * fields, save or wipe the stored copy, and report each outcome to ObterexAccount. The transient
 * opened and pending flags are never stored, so every process starts with both false.
 */
package com.obterex.sdk.account;

import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account: fpid, session key, account type and the social identity it logged in
 * with. It is saved in the local storage and restored by open(). Results go back to ObterexAccount.
 */
public class ObterexSession implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = ObterexSession.class.getSimpleName();
    /**
     * Storage key shared by open(), save(), logout() and the refused-restore paths, so all of them
     * read and wipe the same entry.
     */
    private static final String KEY_SESSION = "session";

    /**
     * Created eagerly. The object read back in open() is a separate instance whose fields are
     * copied into this one, so references from getInstance() stay valid.
     */
    private static final ObterexSession instance = new ObterexSession();

    public static ObterexSession getInstance() {
        return instance;
    }

    private ObterexAccountType accountType;
    private String fpid;
    private String email;
    private String sessionKey;
    private String snsId;
    private String snsAccessToken;
    private String snsName;
    /**
     * Milliseconds, derived from the passport's created_ts in seconds multiplied by 1000.
     */
    private long firstLoginMillis;

    /**
     * Set by open() and left set by clear() and logout(); being transient, it is not written by
     * save().
     */
    private transient boolean opened;
    /**
     * A restored session waits for its check or its social login before it counts as active.
     */
    private transient boolean pending;

    /**
     * Restores the saved session. A social one logs in to its platform again, any other is checked
     * with the passport when the account module says so; the result reaches onOpenSession.
     */
    public void open() {
        // Marked before any other step, so isOpened() is true even when nothing was saved.
        opened = true;
        ObterexSession saved = (ObterexSession) LocalStorageUtils.readObject(KEY_SESSION);
        ObterexAccount account = ObterexAccount.getInstance();
        // A missing entry, or one without a session key, counts as no session; clear() empties the
        // singleton so nothing from an earlier login in this process remains.
        if (saved == null || saved.sessionKey == null) {
            clear();
            account.onOpenSession(false);
            return;
        }
        // Copied field by field rather than replacing the object, because instance is final and
        // already handed out.
        accountType = saved.accountType;
        fpid = saved.fpid;
        email = saved.email;
        sessionKey = saved.sessionKey;
        snsId = saved.snsId;
        snsAccessToken = saved.snsAccessToken;
        snsName = saved.snsName;
        firstLoginMillis = saved.firstLoginMillis;

        // For a social session, pending stays true until a later save() or clear() resets it, so
        // isActive() is false meanwhile.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            pending = true;
            if (account.isEnableSwitchToBoundAccount()) {
                account.needSocialReLogin();
            } else {
                account.socialReLogin();
            }
        } else if (account.isEnableCheckSession()) {
            pending = true;
            // Sends the stored fpid and key. On success, pending drops without a save(), since the
            // stored copy is already current.
            Map<String, String> params = new HashMap<String, String>();
            params.put("method", "check_session");
            params.put("game_id", ContextUtils.getGameId());
            params.put("fpid", fpid);
            params.put("session_key", sessionKey);
            RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    pending = false;
                    ObterexAccount.getInstance().onOpenSession(true);
                }

                @Override
                public void onError(ObterexError error) {
                    Log.w(LOG_TAG, "Saved session refused: " + error.getErrorMsg());
                    // A refused key clears the fields and also wipes the stored copy, so the next
                    // open() starts without a session instead of retrying the same key.
                    clear();
                    LocalStorageUtils.wipe(KEY_SESSION);
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            });
        } else {
            // With checking disabled, the restored key is accepted unchecked and pending stays
            // false, so isActive() is true at once.
            account.onOpenSession(true);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isActive() {
        // All three conditions must hold. After a social open() that is still waiting, opened is
        // true and sessionKey is set, but pending makes this false.
        return opened && !pending && sessionKey != null;
    }

    /**
     * Logs in with the given parameters, or binds them to this account when they carry the fpid of
     * the active session.
     */
    public void authenticate(final ObterexAccountType type, final Map<String, String> params) {
        // Caller values win: game_id and guid are added only when absent, and params is the
        // caller's own map, changed in place.
        if (!params.containsKey("game_id")) {
            params.put("game_id", ContextUtils.getGameId());
        }
        if (type.equals(ObterexAccountType.Express) && !params.containsKey("guid")) {
            params.put("guid", LocalStorageUtils.retrieveOrCreateGuid(DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity())));
        }
        // Binding needs both an fpid in the params and an active session. During a pending restore
        // isActive() is false, so a request carrying fpid runs as a login, not a bind.
        final boolean binding = params.containsKey("fpid") && isActive();
        if (binding) {
            params.put("session_key", sessionKey);
        }
        // pending is read before the call, so a save() or clear() while the request runs does not
        // change whether success is reported as a restore or as a new login.
        final boolean opening = pending;
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                ObterexAccount account = ObterexAccount.getInstance();
                // A bind keeps fpid, key and type. Only an email bind updates the email, taken
                // from the request because the answer is not read.
                if (binding) {
                    if (type.equals(ObterexAccountType.Email)) {
                        email = params.get("email");
                    }
                    save();
                    account.onBindAccountSuccess(ObterexSession.this);
                    return;
                }
                try {
                    // A missing fpid or session_key throws here; the failure then follows this
                    // listener's onError path, and no field has changed yet.
                    fpid = data.getString("fpid");
                    sessionKey = data.getString("session_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(ObterexError.FailedToParseAccountResponse);
                    return;
                }
                accountType = type;
                // The email prefers the answer, then the request. The social id, token and name
                // come only from the request and are null for non-social logins.
                email = data.has("email") ? data.optString("email") : params.get("email");
                snsId = params.get("platform_id");
                snsAccessToken = params.get("access_token");
                snsName = params.get("platform_name");
                // created_ts is in seconds; when absent, the current time truncated to whole
                // seconds is used. For example, created_ts 1500000000 gives 1500000000000.
                firstLoginMillis = data.optLong("created_ts", System.currentTimeMillis() / 1000) * 1000;
                // save() stores the new session and clears pending, which is what lets a restore
                // that ends here count as active.
                save();

                JSONObject created = new JSONObject();
                try {
                    created.put("fpid", fpid);
                    // Stored as the millisecond value in a string, not as the passport's seconds.
                    created.put("created_ts", String.valueOf(firstLoginMillis));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LocalStorageUtils.save(LocalStorageUtils.KEY_UID_CREATE_TS, created.toString());
                ContextUtils.setPhantomFpid(fpid);
                if (ContextUtils.getCurrentUser() != null) {
                    ContextUtils.getCurrentUser().update(type.getSocialType(), snsId, email, String.valueOf(firstLoginMillis));
                }

                // A restore that went through authenticate reports onOpenSession instead of
                // onLoginSuccess.
                if (opening) {
                    account.onOpenSession(true);
                } else {
                    account.onLoginSuccess(ObterexSession.this);
                }
            }

            @Override
            public void onError(ObterexError error) {
                ObterexAccount account = ObterexAccount.getInstance();
                // A failed bind leaves the session unchanged. A failed restore clears and wipes
                // it, as a refused check_session does. A plain login failure keeps the current
                // fields.
                if (binding) {
                    account.onBindAccountError(error);
                } else if (opening) {
                    clear();
                    LocalStorageUtils.wipe(KEY_SESSION);
                    account.onOpenSession(false);
                } else {
                    account.onLoginError(error);
                }
            }
        });
    }

    /**
     * Removes a bound email or social id from this account. The session key authorises it.
     */
    public void unbind(final ObterexAccountType type, final Map<String, String> params) {
        if (!params.containsKey("game_id")) {
            params.put("game_id", ContextUtils.getGameId());
        }
        // Always overwrites any caller fpid, so the request targets this session's account.
        params.put("fpid", fpid);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // Any Email-group unbind drops the email; the type falls back to Express only when
                // the session had logged in by email.
                if (type.getGroup().equals(ObterexAccountType.Group.Email)) {
                    email = null;
                    if (accountType == ObterexAccountType.Email) {
                        // as below: the account stays, without the email it was logged in with
                        accountType = ObterexAccountType.Express;
                    }
                } else if (type.equals(accountType) && params.get("platform_id").equals(snsId)) {
                    // The account stays, now without the platform it was logged in with.
                    accountType = ObterexAccountType.Express;
                    // The social identity is dropped only when the unbound type is the login type
                    // and the ids match. Unbinding another platform changes no field, but the
                    // session is still saved.
                    snsId = null;
                    snsAccessToken = null;
                    snsName = null;
                }
                save();
                ObterexAccount.getInstance().onUnbindAccountSuccess(ObterexSession.this);
            }

            @Override
            public void onError(ObterexError error) {
                ObterexAccount.getInstance().onUnbindAccountError(error);
            }
        });
    }

    public void logout() {
        // Fields are emptied and the stored copy wiped before onLogout runs, so listeners see an
        // empty session; opened stays true.
        clear();
        LocalStorageUtils.wipe(KEY_SESSION);
        ObterexAccount.getInstance().onLogout();
    }

    /**
     * Keeps the session as it is now, also for the next open(); a restored session that was
     * waiting counts as active from here.
     */
    public void save() {
        // Writes this singleton itself; only the non-transient account fields are kept.
        pending = false;
        LocalStorageUtils.writeObject(KEY_SESSION, this);
    }

    private void clear() {
        // Leaves opened as it is and does not touch storage; callers that want the stored copy
        // gone wipe it separately.
        pending = false;
        accountType = null;
        fpid = null;
        email = null;
        sessionKey = null;
        snsId = null;
        snsAccessToken = null;
        snsName = null;
        firstLoginMillis = 0;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(ObterexAccountType accountType) {
        this.accountType = accountType;
    }

    public String getFpid() {
        return fpid;
    }

    public String getEmail() {
        return email;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    /**
     * {"fpid","session_key","account_type"} and, where set, "email", "platform_id", "platform_name".
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            // account_type is the lower-cased name, for example "express". org.json drops a key
            // put with null, which is why unset fields are simply absent.
            json.put("account_type", accountType == null ? null : accountType.getSocialType());
            json.put("email", email);
            json.put("platform_id", snsId);
            json.put("platform_name", snsName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
