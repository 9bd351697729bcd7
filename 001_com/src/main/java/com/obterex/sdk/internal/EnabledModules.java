/*
 * Holds the enabled modules in a concurrent map keyed by name and broadcasts each SDK event to
 * them. Every method walks the entry set and calls the matching BaseModule callback on each value
 * with the same arguments; the keys are not read.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Custom HashMap to hold module instances
 */
public class EnabledModules extends ConcurrentHashMap<String, BaseModule> {

    public void onNewUser(String uid) {
        // The concurrent map's iteration is weakly consistent. A module added or removed during
        // the loop may or may not get the call, no ConcurrentModificationException is thrown, and
        // call order is not fixed. An exception from one module ends the loop, so later modules
        // miss that event.
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onNewUser(uid);
        }
    }

    public void onUserLogin(String uid) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onUserLogout();
        }
    }

    /**
     * Takes a plain map; the overload below passes the structured UserInfo instead.
     */
    @Deprecated
    public void onUserInfoUpdate(Map<String, String> userInfo) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onUserInfoUpdate(userInfo);
        }
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onUserInfoUpdate(userInfo);
        }
    }

    /**
     * Every module receives the same JSON object instances, so a change one module makes is seen
     * by the modules called after it.
     */
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onPayment(productId, orderId, throughCargo, purchaseData, extra);
        }
    }

    public void onStart() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onStart();
        }
    }

    public void onResume() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onPause();
        }
    }

    public void onStop() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            moduleInstance.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    public void onNetWorkConnect(boolean isConnect) {
        // Logs once before the loop and once per module, both at error level, so three modules
        // give four lines; the module callback is named netWorkConnection.
        Log.e("network_change", "onNetWorkConnect-123:" + isConnect);
        for (Map.Entry<String, BaseModule> moduleInstance : this.entrySet()) {
            Log.e("network_change", "onNetWorkConnect-:" + isConnect);
            moduleInstance.getValue().netWorkConnection(isConnect);
        }
    }

}
