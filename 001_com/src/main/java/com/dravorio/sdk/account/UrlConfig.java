/*
 * Builds the account service endpoint URLs by appending fixed paths to either a production or a
 * test base address, chosen by PZAccount's sandbox flag.
 */
package com.dravorio.sdk.account;

public class UrlConfig {

    private static final String accountBaseUrl = "https://passport.game-service.example/api/v1";
    private static final String accountBaseTestUrl = "https://test-passport.game-service.example/api/v1";

    /**
     * This runs only while the class initializes the public URL constants below, so the sandbox
     * flag is read once. PZAccount must have its sandbox setting before UrlConfig is first used,
     * and later changes leave every URL unchanged.
     */
    private static String getAccountBaseUrl() {
        if (PZAccount.getInstance().isSandbox()) {
            return accountBaseTestUrl;
        } else {
            return accountBaseUrl;
        }
    }

    /**
     * 账号登录接口
     */
    public static final String accountLoginUrl = getAccountBaseUrl() + "/login";
    /**
     * 创建账号接口
     */
    public static final String accountNewAccountUrl = getAccountBaseUrl() + "/new_account";
    /**
     * 切换账号接口
     */
    public static final String accountSwitchAccountUrl = getAccountBaseUrl() + "/switch";
    /**
     * 绑定第三方账号接口
     */
    public static final String accountBindUrl = getAccountBaseUrl() + "/bind";
    /**
     * 解绑第三方账号接口
     */
    public static final String accountUnbindUrl = getAccountBaseUrl() + "/unbind";
    /**
     * 第三方登录接口
     */
    public static final String accountSocialLoginUrl = getAccountBaseUrl() + "/social_login";
}
