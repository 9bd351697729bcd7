/*
 * Callback contract for account operations: each method reports one operation's outcome as a
 * result code and message, and every operation except init and logout also delivers a PZUserInfo.
 */
package com.dravorio.sdk.account;

public interface PZAccountListener {

    void onAccountInitFinish(int resultCode, String msg);

    void onLoginFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onResetFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onSocialLoginFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onSwitchAccountFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onBindFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onUnbindFinish(int resultCode, String msg, PZUserInfo userInfo);

    void onLogoutFinish(int resultCode, String msg);
}
