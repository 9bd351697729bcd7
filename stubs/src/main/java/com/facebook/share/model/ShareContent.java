/*
 * Stand-in for Facebook's share content (com.facebook.share.model.ShareContent): what a share
 * dialog of the Facebook stand-in posts, described as the post it makes.
 */
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareContent {

    /** The post this content makes in the stand-in's graph. */
    public abstract JSONObject toPost() throws JSONException;
}
