/*
 * A Volley request whose params map is form-encoded into the body by Volley's default body
 * handling, with an optional Authorization header. The response body is decoded with the charset
 * named in its headers, or UTF-8 if none, and parsed as a JSON object. A decode or parse failure
 * reaches the error listener as a ParseError, and a parsed object goes to the listener on Volley's
 * delivery thread.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends its parameters as a form and reads a JSON object back. setAuth puts
 * the signature into the Authorization header.
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    /**
     * Set this before the request is queued, since getHeaders reads it when the request is sent;
     * null sends no Authorization header.
     */
    private String auth;

    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * Defaults to POST, one of the methods for which Volley writes getParams into the body.
     */
    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Example: "Content-Type: application/json; charset=ISO-8859-1" decodes with
            // ISO-8859-1, and a Content-Type without a charset decodes with UTF-8.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
