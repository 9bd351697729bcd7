/*
 * Stand-in for Facebook's login result (com.facebook.login.LoginResult): the token the Facebook
 * stand-in's login issued.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    /**
     * The real SDK also reports granted and denied permissions.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
