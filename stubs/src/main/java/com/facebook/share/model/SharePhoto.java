/*
 * Stand-in for Facebook's shared photo (com.facebook.share.model.SharePhoto).
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharePhoto {

    private final Bitmap bitmap;
    private final String caption;

    private SharePhoto(Builder builder) {
        this.bitmap = builder.bitmap;
        this.caption = builder.caption;
    }

    /**
     * This method exists only in this stub: it records the caption and the bitmap's width and
     * height, not the image itself.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().putOpt("caption", caption);
        if (bitmap != null) {
            json.put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
        }
        return json;
    }

    public static final class Builder {
        private Bitmap bitmap;
        private String caption;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
