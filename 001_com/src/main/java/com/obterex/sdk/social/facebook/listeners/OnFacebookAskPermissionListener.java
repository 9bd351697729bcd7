/*
 * Callback pair for a permission request; onSuccess carries no data, so the caller learns only
 * that the request went through.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Gets the granted permission, or the error.
 */
public interface OnFacebookAskPermissionListener {

    void onSuccess();

    void onError(ObterexError error);
}
