/*
 * Stand-in for Facebook's access token (com.facebook.AccessToken): the token that the Facebook
 * stand-in's login issues for the user of its social graph (StandinGraph), with the permissions
 * granted. The current token lives in this process; trackers hear of each change.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;
    static final List<AccessTokenTracker> TRACKERS = new ArrayList<>();

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes the token current and tells the running trackers on the main looper. */
    public static void setCurrentAccessToken(final AccessToken token) {
        final AccessToken old;
        final List<AccessTokenTracker> trackers;
        synchronized (AccessToken.class) {
            old = current;
            current = token;
            trackers = new ArrayList<>(TRACKERS);
        }
        // Compares by identity, so an equal but distinct token still notifies trackers. The real
        // manager compares with equals and stays silent in that case.
        if (old == token) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final AccessTokenTracker tracker : trackers) {
            main.post(() -> tracker.onCurrentAccessTokenChanged(old, token));
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + " permissions:" + permissions + "}";
    }
}
