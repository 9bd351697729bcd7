/*
 * Mutable holder of one user's account and game profile. Each update overload sets one group of
 * fields, reset clears them all, and toString renders the filled fields as JSON text. Nothing is
 * synchronized, so threads that share one instance must coordinate their own access.
 */
package com.obterex.sdk.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the game and account information of the current user
 */
public class UserInfo {

    private String uid;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private String accountType;
    private String socialId;
    private String email;
    private String uidCreateTs;
    private boolean isPaidUser;

    public UserInfo() {
    }

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Replaces all six game fields at once; a null argument clears that field, since nothing is
     * merged.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    /**
     * Sets only the three account fields and leaves uidCreateTs as it was; the four-argument
     * overload below also sets it.
     */
    public void update(String accountType, String socialId, String email) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Clears every field, uid too, so setUid or the one-argument constructor is needed before the
     * object names a user again.
     */
    public void reset() {
        uid = null;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        isPaidUser = false;
        accountType = null;
        socialId = null;
        email = null;
        uidCreateTs = null;
    }

    /**
     * Changes only uid; the other fields keep what earlier updates set.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    /**
     * A string field is written only when it is neither null nor empty, isPaidUser is always
     * written, and uidCreateTs never is. For example, new UserInfo("42") gives
     * {"uid":"42","isPaidUser":false}. If a put throws, the trace is printed and the fields added
     * so far are returned.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(uid)) {
                json.put("uid", uid);
            }
            if (!TextUtils.isEmpty(gameServerId)) {
                json.put("gameServerId", gameServerId);
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                json.put("gameUserId", gameUserId);
            }
            if (!TextUtils.isEmpty(gameUserName)) {
                json.put("gameUserName", gameUserName);
            }
            if (!TextUtils.isEmpty(level)) {
                json.put("level", level);
            }
            if (!TextUtils.isEmpty(vipLevel)) {
                json.put("vipLevel", vipLevel);
            }
            json.put("isPaidUser", isPaidUser);
            if (!TextUtils.isEmpty(accountType)) {
                json.put("accountType", accountType);
            }
            if (!TextUtils.isEmpty(socialId)) {
                json.put("socialId", socialId);
            }
            if (!TextUtils.isEmpty(email)) {
                json.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
