package com.obterex.sdk.social;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

public abstract class BaseSocialHelper extends BaseModule {

    protected JSONObject helperConfig;

    protected boolean helperInitialized;

    /**
     * The name is derived from the class name by removing every "Obterex" and "Helper", then
     * lowercasing. For example, ObterexGoogleHelper gives "google".
     */
    public String getHelperName() {
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public JSONObject getHelperConfig() {
        return helperConfig;
    }

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    @Override
    public abstract void initialize(JSONObject config) throws Exception;

    public abstract String getPlatformName();

    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

}
