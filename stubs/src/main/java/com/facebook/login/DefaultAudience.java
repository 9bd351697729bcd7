/*
 * Stand-in for Facebook's default audience of posts (com.facebook.login.DefaultAudience).
 */
package com.facebook.login;

public enum DefaultAudience {
    /**
     * The real SDK also has NONE and EVERYONE.
     */
    ONLY_ME, FRIENDS
}
