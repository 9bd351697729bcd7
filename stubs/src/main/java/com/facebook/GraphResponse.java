/*
 * Stand-in for Facebook's Graph response (com.facebook.GraphResponse): what the Facebook
 * stand-in's graph answered to one request, a JSON object or an error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject json, FacebookRequestError error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        // The code is fixed at 200 or 400 here, while the real response reports the HTTP status.
        return "{Response: path:" + request.getGraphPath() + " responseCode:" + (error == null ? 200 : 400)
                + " graphObject:" + json + " error:" + error + "}";
    }
}
