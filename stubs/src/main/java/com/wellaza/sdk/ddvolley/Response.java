/*
 * Stand-in for the channel SDK core's Volley response types (com.wellaza.sdk.ddvolley.Response): the
 * error listener that DDStringRequest hands real Volley's errors to.
 */
package com.wellaza.sdk.ddvolley;

public class Response {

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
