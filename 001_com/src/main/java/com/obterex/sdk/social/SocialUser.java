/*
 * Holds a social-login user's fields, fixed when it is built, and turns them into a JSON object
 * with snake_case keys.
 */
package com.obterex.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of a social platform as the SDK hands it on after a social login.
 */
public class SocialUser {

    private final String uid;
    private final String picUrl;
    private final String name;
    private final String gender;
    private final String email;
    private final String accessToken;

    public SocialUser(String uid, String picUrl, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.picUrl = picUrl;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJson() {
        // org.json's put with a null value removes the key, which is how null fields end up
        // absent; the key names here, such as pic_url, set the output format on their own, apart
        // from the Java field names.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("pic_url", picUrl);
            json.put("name", name);
            json.put("gender", gender);
            json.put("email", email);
            json.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
