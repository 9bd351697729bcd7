/*
 * Stand-in for Facebook's Graph error (com.facebook.FacebookRequestError): why the Facebook
 * stand-in's graph refused a request.
 */
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError code:" + errorCode + " message:" + errorMessage + "}";
    }
}
