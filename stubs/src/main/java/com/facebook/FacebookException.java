/*
 * Stand-in for Facebook's exception (com.facebook.FacebookException), as the Facebook stand-in
 * reports a failed login or dialog.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
