/*
 * Integer constants for account types, guest as 0 and Facebook as 10, plus two annotations kept
 * only in source and dropped at compile time.
 */
package com.dravorio.sdk.account;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 账户类型
 */
public class PZType {

    /**
     * 游客登录
     */
    public static final int TYPE_GUEST = 0;

    /**
     * Facebook账户
     */
    public static final int TYPE_FACEBOOK = 10;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PZLoginType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PZSocialType {
    }
}
