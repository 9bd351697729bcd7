/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift;

import android.content.pm.ActivityInfo;

/** Install options: the screens' orientation and in-app notifications. */
public final class InstallConfig {

    public final int screenOrientation;
    public final boolean enableInAppNotification;

    private InstallConfig(Builder builder) {
        screenOrientation = builder.screenOrientation;
        enableInAppNotification = builder.enableInAppNotification;
    }

    public static final class Builder {
        private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private boolean enableInAppNotification;

        public Builder setScreenOrientation(int orientation) {
            screenOrientation = orientation;
            return this;
        }

        public Builder setEnableInAppNotification(boolean enable) {
            enableInAppNotification = enable;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
