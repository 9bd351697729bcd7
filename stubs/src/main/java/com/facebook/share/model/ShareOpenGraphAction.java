/*
 * Stand-in for Facebook's Open Graph action (com.facebook.share.model.ShareOpenGraphAction): its
 * type and the objects it acts on, by property name.
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphAction {

    final String actionType;
    final JSONObject objects;

    private ShareOpenGraphAction(Builder builder) {
        this.actionType = builder.actionType;
        // Objects are shared with the builder, so puts after build show here; the real SDK copies
        // them.
        this.objects = builder.objects;
    }

    public static final class Builder {
        private String actionType;
        private final JSONObject objects = new JSONObject();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            try {
                objects.put(key, object.properties);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
