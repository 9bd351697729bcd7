/*
 * Holds the signed-in account: its ids, session key, creation timestamp and optional linked social
 * profile. The whole object, including the nested social data, is Java-serializable so it can be
 * stored and read back. toJSON flattens it into the JSON shape the game side expects.
 */
package com.dravorio.sdk.account;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前账号信息，序列化后保存在本地
 */
public class PZUserInfo implements Serializable {
    /**
     * Fixed at 1 so stored copies still deserialize after edits that keep the class compatible; an
     * incompatible change needs a new value or old copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String sessionKey;
    private String clientId;
    private long userIdCreateTs;
    /**
     * Stays null until a social account is linked; its type must itself be Serializable or writing
     * this object would throw NotSerializableException.
     */
    private PZUserSocialData facebookSocialData;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getUserIdCreateTs() {
        return userIdCreateTs;
    }

    public void setUserIdCreateTs(long userIdCreateTs) {
        this.userIdCreateTs = userIdCreateTs;
    }

    public PZUserSocialData getFacebookSocialData() {
        return facebookSocialData;
    }

    public void setFacebookSocialData(PZUserSocialData facebookSocialData) {
        this.facebookSocialData = facebookSocialData;
    }

    /**
     * Same keys as the user object that ConvertTools sends to Unity.
     */
    public JSONObject toJSON() {
        // Keys are written in a fixed order, and a failure part way returns the object with only
        // the keys written so far.
        JSONObject json = new JSONObject();
        try {
            // The facebook object is always included, and it is empty when no social data is set.
            JSONObject facebook = new JSONObject();
            if (facebookSocialData != null) {
                facebook.put("openId", facebookSocialData.getId());
                facebook.put("nickname", facebookSocialData.getName());
                facebook.put("avatarUrl", facebookSocialData.getAvatar());
                facebook.put("email", facebookSocialData.getEmail());
            }
            // With org.json, put with a null value removes the key, so a null clientId, userId or
            // sessionKey leaves that key out rather than writing null.
            json.put("clientId", clientId);
            json.put("userId", userId);
            // The session key goes out under the name token.
            json.put("token", sessionKey);
            // Written as a JSON number, not a string.
            json.put("createTime", userIdCreateTs);
            json.put("facebook", facebook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 绑定的社交账号信息
     */
    public static class PZUserSocialData implements Serializable {
        /**
         * Same fixed version rule as the outer class, since this object is serialized inside it.
         */
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String email;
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
    }
}
