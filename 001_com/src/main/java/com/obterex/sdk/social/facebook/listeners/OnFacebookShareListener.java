/*
 * Callback pair for sharing a post; success passes the id of the new post as a string.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Gets the id of the shared post, or the error.
 */
public interface OnFacebookShareListener {

    void onSuccess(String postId);

    void onError(ObterexError error);
}
