/*
 * Stand-in for Facebook's photo share (com.facebook.share.model.SharePhotoContent).
 */
package com.facebook.share.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        this.photos = new ArrayList<>(builder.photos);
    }

    /**
     * Facebook's class has no toPost; this stub lists each photo's caption and size, in the order
     * they were added.
     */
    @Override
    public JSONObject toPost() throws JSONException {
        JSONArray array = new JSONArray();
        for (SharePhoto photo : photos) {
            array.put(photo.toJson());
        }
        return new JSONObject().put("type", "photo").put("photos", array);
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
