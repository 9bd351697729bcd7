/*
 * Stand-in for Facebook's video share (com.facebook.share.model.ShareVideoContent).
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        this.video = builder.video;
    }

    /**
     * This method exists only in this stub: it posts just the local URI as text, and leaves the
     * video out when none is set.
     */
    @Override
    public JSONObject toPost() throws JSONException {
        return new JSONObject().put("type", "video")
                .putOpt("video", video == null ? null : String.valueOf(video.localUrl));
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
