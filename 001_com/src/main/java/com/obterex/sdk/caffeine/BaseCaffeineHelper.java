/*
 * Shared state for the caffeine helpers: an initialized flag and a config for subclasses to set in
 * initialize, which may throw to report failure. isHelperInitialized exposes the flag.
 */
package com.obterex.sdk.caffeine;

import com.obterex.sdk.BaseModule;

import org.json.JSONObject;

/**
 * Base of the caffeine helpers that ObterexCaffeine loads by name (each with a static
 * getInstance()); they get its start and login events.
 */
public abstract class BaseCaffeineHelper extends BaseModule {

    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }
}
