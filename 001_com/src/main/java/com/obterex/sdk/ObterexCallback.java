/*
 * Callback pair that the SDK's asynchronous calls report back through, with one method for each
 * outcome.
 */
package com.obterex.sdk;

import org.json.JSONObject;

/**
 * Result of an asynchronous SDK call: the data on success, the error otherwise.
 */
public interface ObterexCallback {

    void onSuccess(JSONObject data);

    void onError(ObterexError error);
}
