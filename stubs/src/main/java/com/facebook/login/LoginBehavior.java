/*
 * Stand-in for Facebook's login behaviour (com.facebook.login.LoginBehavior); the Facebook
 * stand-in's login is the same either way.
 */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * The real SDK has more behaviours, such as NATIVE_ONLY and WEB_VIEW_ONLY.
     */
    NATIVE_WITH_FALLBACK, WEB_ONLY
}
