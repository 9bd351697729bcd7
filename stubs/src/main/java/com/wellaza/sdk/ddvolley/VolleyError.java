/*
 * Stand-in for the channel SDK core's Volley error (com.wellaza.sdk.ddvolley.VolleyError): carries
 * real Volley's error and its message.
 */
package com.wellaza.sdk.ddvolley;

public class VolleyError extends Exception {

    public VolleyError(com.android.volley.VolleyError cause) {
        super(cause.getMessage(), cause);
    }
}
