/*
 * Callback pair for a game request; success gives the request id together with the recipients as a
 * list of strings.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import java.util.List;

/**
 * Gets the sent game request, or the error.
 */
public interface OnFacebookSendGameRequestListener {

    void onSuccess(String requestId, List<String> recipients);

    void onError(ObterexError error);
}
