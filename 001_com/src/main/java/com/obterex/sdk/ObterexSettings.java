/*
 * Holds the SDK's startup settings: environment, config version, passport version and config
 * endpoint, with no setters once created. The sandbox and production factories set only the
 * environment and leave the three strings null. Build copies whatever was set on it. toJsonString
 * serializes only the fields that are present.
 */
package com.obterex.sdk;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSettings implements Proguard{

    private String mConfigVersion;
    private String mPassportVersion;
    private String mConfigEndpoint;
    private EnviromentType mEnvironment;

    /**
     * Private, so every instance is created through selfFactory.
     */
    private ObterexSettings(){

    }

    public static ObterexSettings sandboxFactory(){
        return selfFactory(EnviromentType.Sandbox, null, null, null);
    }

    public static ObterexSettings productionFactory(){
        return selfFactory(EnviromentType.Production, null, null, null);
    }

    /**
     * The single construction path; Build.builder passes its fields in this same order:
     * environment, config version, passport version, endpoint.
     */
    private static ObterexSettings selfFactory(EnviromentType environmentType, String configVersion, String passportVersion, String configEndPoint){
        ObterexSettings me = new ObterexSettings();
        me.mEnvironment = environmentType;
        me.mConfigVersion = configVersion;
        me.mPassportVersion = passportVersion;
        me.mConfigEndpoint = configEndPoint;
        return me;
    }

    public EnviromentType getEnviroment(){
        return this.mEnvironment;
    }

    public String getConfigVersion(){
        return this.mConfigVersion;
    }

    public String getPassprotVersion(){
        return this.mPassportVersion;
    }

    public String getConfigEndpoint(){
        return this.mConfigEndpoint;
    }

    /**
     * A null environment and null or empty strings are left out, so sandboxFactory() serializes as
     * {"environment":"sandbox"}. The enum name is lowercased, so Production becomes "production".
     * If a put throws JSONException, the fields added so far are still returned.
     */
    public String toJsonString(){
        JSONObject jsonObject = new JSONObject();
        try {
            if(this.mEnvironment != null){
                jsonObject.put("environment", this.mEnvironment.name().toLowerCase());
            }

            if(!TextUtils.isEmpty(mConfigVersion)){
                jsonObject.put("config_version", this.mConfigVersion);
            }

            if(!TextUtils.isEmpty(this.mPassportVersion)){
                jsonObject.put("passport_version", this.mPassportVersion);
            }

            if(!TextUtils.isEmpty(this.mConfigEndpoint)){
                jsonObject.put("config_endpoint", this.mConfigEndpoint);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public enum EnviromentType{
        Sandbox,
        Production
    }

    /**
     * Each builder() call creates a new ObterexSettings from the current field values. Unset
     * fields stay null.
     */
    public static class Build{
        /**
         * All fields start null, so builder() with nothing set yields settings whose toJsonString
         * is {}.
         */
        private EnviromentType mEnvironment = null;
        private String mConfigEndpoint = null;
        private String mPassportVersion = null;
        private String mConfigVersion = null;

        /**
         * Each setter returns this so calls chain, e.g. new
         * Build().setEnviroment(EnviromentType.Production).setConfigVersion(v).builder().
         */
        public Build setEnviroment(EnviromentType environment){
            this.mEnvironment = environment;
            return  this;
        }

        public Build setConfigVersion(String configVersion){
            this.mConfigVersion = configVersion;
            return this;
        }

        public Build setConfigEndPoint(String configEndPoint){
            this.mConfigEndpoint = configEndPoint;
            return this;
        }

        public Build setPassportVersion(String passportVersion){
            this.mPassportVersion = passportVersion;
            return this;
        }

        public ObterexSettings builder(){
            return selfFactory(this.mEnvironment, this.mConfigVersion,
                    this.mPassportVersion, this.mConfigEndpoint);
        }
    }
}
