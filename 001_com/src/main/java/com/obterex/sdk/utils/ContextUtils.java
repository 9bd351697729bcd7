/*
 * Holds the SDK's process-wide state in static fields: the game id and key, the current activity
 * and user, session timing and id, and the foreground and offline flags. initialize must run
 * first, because it creates the user object that startSession and both onUserInfoUpdate methods
 * write into. It also sets the activity that LocalStorageUtils reads. Session ids are built once
 * from the zero-padded game id, a user or device id and the start time, and stay fixed until
 * clearSessionId or endSession. Request signatures are built from the game key, either as an MD5
 * of joined fields or as an HMAC-SHA256 of key=value pairs.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 上下文管理器
 * <p>
 * 格式化session id和签名
 * 管理一些类内共享变量
 * 如:sessionID更新，用户信息更新
 */
public class ContextUtils {
    public static String gameId;
    private static String gameKey;
    private static Activity currentActivity;
    private static String sessionId;
    private static UserInfo currentUser;
    /**
     * Set when a session id is created; getSessionLength measures from this value.
     */
    private static long sessionStartTs;
    private static long sessionEndTs;
    private static String externalIp;//public ip
    private static String phantomFpid;
    private static boolean isAppInForeground;
    //离线模式
    private static boolean isOffLineMode;

    private static final String LOG_TAG = ContextUtils.class.getSimpleName();

    public final static String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";

    public final static String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";

    public final static String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";

    public final static String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    public final static String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";


    /**
     * 初始化sdk
     **/
    public static void initialize(Activity currentActivity, String gameId,
                                  String gameKey) {
        // Replaces any previous user with an empty one, so user details set before this call are
        // dropped.
        ContextUtils.currentActivity = currentActivity;
        ContextUtils.currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;

        //缓存gameId
        LocalStorageUtils.save(KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextUtils.isAppInForeground = isAppInForeground;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextUtils.isOffLineMode = isOffLineMode;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo userInfo) {
        currentUser = userInfo;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String ip) {
        externalIp = ip;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String fpid) {
        phantomFpid = fpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Not a pure getter: every call moves sessionEndTs to now, so getSessionEndTs afterwards
     * returns the time of the latest length query.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * currentUser must already exist, so initialize has to run before a session starts.
     */
    public static void startSession(String uid) {
        LogUtil.d(LOG_TAG, "Session started");
        currentUser.setUid(uid);
        createSessionId();
    }

    public static void createSessionId() {

        // Keeps an existing id, so a new session needs clearSessionId or endSession first.
        if (!TextUtils.isEmpty(sessionId)) {
            Log.e(LOG_TAG, "sessionId:has exist");
            return;
        }

        // Offline and without a user id, the Android id fills the uid slot. Online without a uid,
        // neither branch runs and sessionId stays null.
        if (isOffLineMode && (currentUser == null || TextUtils
                .isEmpty(currentUser.getUid()))) {
            // Left-pads with spaces to 6 characters and turns them into zeros, so "123" becomes
            // "000123"; longer ids are not cut.
            String paddingGameId = String.format("%6s", gameId).replace(' ',
                    '0');
            String paddingUid = String.format("%12s",
                    DeviceUtils.getAndroidId(currentActivity)).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            // For example game "123" and uid "42" give "a000123000000000042" followed by the start
            // time in milliseconds.
            sessionId = String.format("a%s%s%d", paddingGameId, paddingUid,
                    sessionStartTs);
        } else if (currentUser != null && currentUser.getUid() != null) {
            LogUtil.d(LOG_TAG, "Session id created");
            String paddingGameId = String.format("%6s", gameId).replace(' ',
                    '0');
            String paddingUid = String.format("%12s", currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", paddingGameId, paddingUid,
                    sessionStartTs);
        }
    }

    @Deprecated
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        // Every lookup may be null. Only a non-null server id, level and vip level are cached,
        // while update receives the values as they are.
        String gameServerId = userInfo.get("serverId");
        String gameUserId = userInfo.get("gameUserId");
        String gameUserName = userInfo.get("userName");
        String level = userInfo.get("userLevel");
        String vipLevel = userInfo.get("userVipLevel");
        boolean isPaidUser = false;
        if (userInfo.containsKey("isPaidUser")) {
            // Only the exact lowercase string "true" marks a paid user; a key present with a null
            // value throws here.
            isPaidUser = userInfo.get("isPaidUser").equals("true");
        }

        if (gameServerId != null) {
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, gameServerId);
        }
        if (level != null) {
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, level);
        }
        if (vipLevel != null) {
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, vipLevel);
        }

        currentUser.update(gameServerId, gameUserId, gameUserName, level,
                vipLevel, isPaidUser);
        LogUtil.d(LOG_TAG, "User information updated");
    }

    /**
     * Copies the fields into the existing user object rather than replacing it, then caches the
     * resulting server id, level and vip level; a null argument only logs.
     */
    public static void onUserInfoUpdate(UserInfo userInfo) {
        if (userInfo != null) {
            currentUser.update(userInfo.getGameServerId(), userInfo
                    .getGameUserId(), userInfo.getGameUserName(), userInfo
                    .getLevel(), userInfo.getVipLevel(), userInfo
                    .isPaidUser());

            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, currentUser
                    .getGameServerId());
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, currentUser.getLevel());
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, currentUser
                    .getVipLevel());
        }
        LogUtil.d(LOG_TAG, "User information updated");
    }


    public static void clearSessionId() {
        LogUtil.d(LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    public static void endSession() {
        LogUtil.d(LOG_TAG, "Session ended");
        // Clears the external IP together with the session id; the session start timestamp is left
        // as it was.
        externalIp = null;
        clearSessionId();
    }

    /**
     * MD5 of "tag:ts:appKey".
     */
    public static String makeSignature(String tag, String ts, String appKey) {
        return DeviceUtils.md5(String.format("%s:%s:%s", tag, ts, appKey));
    }

    /**
     * No sorting is done, so the signed text follows the iteration order of the map passed in,
     * such as "a=1&b=2" for an insertion-ordered map, and values are not URL-encoded. Returns null
     * if HMAC-SHA256 is unavailable or the key is rejected.
     */
    public static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> kv : parameters.entrySet()) {
            if (data.length() > 0) {
                data.append("&");
            }
            data.append(kv.getKey()).append("=").append(kv.getValue());
        }

        String signature = null;
        try {
            signature = DeviceUtils.encryptHmacSha256(data.toString(), getGameKey());
            signature = String.format("%s%s:%s", "FP ", getGameId(), signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return signature;
    }


}
