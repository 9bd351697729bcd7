/*
 * Stand-in for Facebook's link share (com.facebook.share.model.ShareLinkContent).
 */
package com.facebook.share.model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareLinkContent extends ShareContent {

    private final Builder builder;

    private ShareLinkContent(Builder builder) {
        // The builder itself is kept, so setters called after build change this content; the real
        // SDK copies the fields at build.
        this.builder = builder;
    }

    @Override
    public JSONObject toPost() throws JSONException {
        return new JSONObject().put("type", "link").put("url", String.valueOf(builder.contentUrl))
                .putOpt("quote", builder.quote).putOpt("title", builder.contentTitle)
                .putOpt("description", builder.contentDescription)
                .putOpt("image", builder.imageUrl == null ? null : builder.imageUrl.toString());
    }

    public static final class Builder {
        private Uri contentUrl;
        private String quote;
        private String contentTitle;
        private String contentDescription;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
