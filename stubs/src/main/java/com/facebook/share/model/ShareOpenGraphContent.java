/*
 * Stand-in for Facebook's Open Graph story share (com.facebook.share.model.ShareOpenGraphContent).
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphContent extends ShareContent {

    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(Builder builder) {
        this.previewPropertyName = builder.previewPropertyName;
        this.action = builder.action;
    }

    /**
     * Facebook's ShareContent has no toPost; this stub adds it, keeping only the preview property
     * name, the action type and the action objects.
     */
    @Override
    public JSONObject toPost() throws JSONException {
        JSONObject post = new JSONObject().put("type", "open_graph").putOpt("preview", previewPropertyName);
        if (action != null) {
            post.putOpt("action", action.actionType).put("objects", action.objects);
        }
        return post;
    }

    public static final class Builder {
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
