package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

/**
 * Declare the reserved interfaces for helpers
 */

public abstract class BaseMarketingHelper extends BaseModule {

    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * Simple class name with every "Obterex" and "Helper" removed, then lower-cased. For example,
     * ObterexFooHelper gives "foo". This must match the class name ObterexMarketing builds from a
     * helper name.
     */
    public String getHelperName() {
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public JSONObject getHelperConfig() {
        return this.helperConfig;
    }

    public boolean isHelperInitialized() {
        return this.helperInitialized;
    }

    /**
     * Does nothing unless a helper overrides it.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }


}
