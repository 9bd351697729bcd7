/*
 * Stand-in for Facebook's Open Graph object (com.facebook.share.model.ShareOpenGraphObject): its
 * og: properties.
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphObject {

    final JSONObject properties;

    private ShareOpenGraphObject(Builder builder) {
        // Shared with the builder, so later puts show here; the real SDK copies them.
        this.properties = builder.properties;
    }

    public static final class Builder {
        private final JSONObject properties = new JSONObject();

        public Builder putString(String key, String value) {
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
