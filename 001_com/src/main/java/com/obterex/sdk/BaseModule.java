package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.internal.UserInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base for SDK modules. Every hook is a no-op by default, so subclasses override only what they
 * use.
 */
public abstract class BaseModule{
    /**
     * Each module's own flag, set when its initialize succeeds.
     */
    protected boolean moduleInitialized = false;
    protected JSONObject moduleConfig;

    /**
     * Get the module SDK name
     */
    public String getModuleName() {
        // For example, ObterexFacebook becomes "facebook". The match is case-sensitive, and every
        // occurrence is removed.
        return this.getClass().getSimpleName().replaceAll("Obterex", "").toLowerCase();
    }

    /**
     * Get the module's JSON config
     */
    public JSONObject getModuleConfig() {
        return moduleConfig;
    }

    /**
     * Do initialize according to the JSONObject config
     * @param config The module configuration object
     * @throws Exception
     */
    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * If the module SDK initialized
     */
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * Check if the given helper is supported by module
     */
    public boolean isHelperEnabled(String name) {
        // Defaults: no helpers are supported and no login is required. Subclasses override these
        // to opt in.
        return false;
    }

    /**
     * If the module SDK need user logged in
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * When a new user is reported
     */
    public void onNewUser(String fpid) {

    }

    /**
     * When user logged in
     */
    public void onUserLogin(String fpid) {

    }

    /**
     * When user logged out
     */
    public void onUserLogout() {

    }

    /**
     * When user info updated
     */
    @Deprecated
    public void onUserInfoUpdate(Map<String, String> userInfo) {

    }

    /**
     * When user info updated
     */
    public void onUserInfoUpdate(UserInfo userInfo) {

    }

    /**
     * When purchase done
     */
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {

    }

    /**
     * When network status updated
     */
    public void netWorkConnection(boolean state) {

    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle callbacks
    // -----------------------------------------------------------------------------------------
    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {}

}
