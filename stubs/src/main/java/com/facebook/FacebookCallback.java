/*
 * Stand-in for Facebook's result callback (com.facebook.FacebookCallback) of the Facebook
 * stand-in's login and dialogs.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
