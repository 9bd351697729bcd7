/*
 * Stand-in for Facebook's shared video (com.facebook.share.model.ShareVideo).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {

    final Uri localUrl;

    private ShareVideo(Builder builder) {
        this.localUrl = builder.localUrl;
    }

    public static final class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(this);
        }
    }
}
