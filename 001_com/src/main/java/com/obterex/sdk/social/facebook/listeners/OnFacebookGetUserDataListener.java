/*
 * Callback pair for a profile lookup; success hands over a SocialUser, whose toJson gives its JSON
 * form.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import com.obterex.sdk.social.SocialUser;

/**
 * Gets the user's profile, or the error.
 */
public interface OnFacebookGetUserDataListener {

    void onSuccess(SocialUser user);

    void onError(ObterexError error);
}
