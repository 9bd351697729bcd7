/*
 * ORMLite table row for one linked social account. It holds the account's sid, its social type,
 * picture URL and user name, plus two fpid values. toString and toJsonObject emit the same six
 * keys. socialType is stored but is not written to either JSON form. toString returns partial JSON
 * on error, while toJsonObject returns null.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class SocialUserBean implements Serializable {


    /**
     * Assigned by ORMLite on insert; it stays 0 on a bean that has not been stored.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * sid is a String column even though its declared default is "0", so readers compare it as
     * text.
     */
    @DatabaseField(defaultValue = "0")
    private String sid;
    @DatabaseField
    private String socialType;
    @DatabaseField
    private String picUrl;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String fpid;
    /**
     * Kept as a separate column from fpid; both are copied into JSON under their own keys.
     */
    @DatabaseField
    private String currentFpid;

    public int getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getSid() {
        return sid;
    }


    public String getSocialType() {
        return socialType;
    }

    public String getUserName() {
        return userName;
    }

    public String getFpid() {
        return fpid;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getCurrentFpid() {
        return currentFpid;
    }

    public void setCurrentFpid(String currentFpid) {
        this.currentFpid = currentFpid;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("sid", sid);
            jsonObject.put("picUrl", picUrl);
            jsonObject.put("userName", userName);
            // Putting a null value removes the key, so any null field here is simply missing from
            // the output rather than written as JSON null.
            jsonObject.put("currentFpid", currentFpid);
            jsonObject.put("fpid", fpid);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }

    /**
     * Builds the same key set as toString but hands back the JSONObject itself, so callers can
     * nest it in a larger payload without re-parsing.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("sid", sid);
            jsonObject.put("picUrl", picUrl);
            jsonObject.put("userName", userName);
            jsonObject.put("currentFpid", currentFpid);
            jsonObject.put("fpid", fpid);
        } catch (JSONException e) {
            // Unlike toString, a failure yields null rather than a partial object, so callers must
            // null-check the result.
            jsonObject = null;
            e.printStackTrace();
        }

        return jsonObject;
    }
}
