/*
 * Keys for the account windows: createWindow maps each key to its class, and the stack holds each
 * key at most once.
 */
package com.obterex.sdk.account.views;

/**
 * One id per account window; WindowManager makes the window for an id.
 */
public enum WindowId {
    MainLogin,
    EmailAccount,
    EmailLogin,
    Register,
    ResetPassword,
    BindAccount,
    BindAccountWithEmail,
    SwitchAccount,
    UserCenter,
    ChangePassword,
    SwitchToBoundAccount,
    AccountMismatch
}
