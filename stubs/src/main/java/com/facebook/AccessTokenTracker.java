/*
 * Stand-in for Facebook's token tracker (com.facebook.AccessTokenTracker): hears each change of the
 * Facebook stand-in's current access token while it is tracking (from its creation on).
 */
package com.facebook;

public abstract class AccessTokenTracker {

    private boolean tracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public boolean isTracking() {
        return tracking;
    }

    public void startTracking() {
        synchronized (AccessToken.class) {
            if (!tracking) {
                AccessToken.TRACKERS.add(this);
                tracking = true;
            }
        }
    }

    public void stopTracking() {
        synchronized (AccessToken.class) {
            AccessToken.TRACKERS.remove(this);
            tracking = false;
        }
    }
}
