/*
 * Callback pair for a friends lookup; on success the friends arrive together as one JSON array.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

/**
 * Gets the friends' data, or the error.
 */
public interface OnFacebookGetGameFriendsListener {

    void onSuccess(JSONArray friends);

    void onError(ObterexError error);
}
