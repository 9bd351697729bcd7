/*
 * Stand-in for Facebook's callback manager (com.facebook.CallbackManager): the Facebook stand-in's
 * login and dialogs answer through the activity's onActivityResult, which the app hands on here.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
