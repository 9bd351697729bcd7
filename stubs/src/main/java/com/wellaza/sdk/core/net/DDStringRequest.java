/*
 * Stand-in for the channel SDK core's string request (com.wellaza.sdk.core.net.DDStringRequest): a
 * real Volley POST of its body with the given headers; the reply text goes to the listener with the
 * request's tag, a failure to the error listener.
 */
package com.wellaza.sdk.core.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpHeaderParser;
import com.wellaza.sdk.core.collection.BiTagListener;
import com.wellaza.sdk.ddvolley.Response;
import com.wellaza.sdk.ddvolley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DDStringRequest extends Request<String> {

    private final String mBody;
    private final HashMap<String, String> mHeaders;
    private final BiTagListener<String> mListener;

    public DDStringRequest(String url, String body, HashMap<String, String> headers,
            BiTagListener<String> listener, final Response.ErrorListener errorListener) {
        super(Method.POST, url, error -> errorListener.onErrorResponse(new VolleyError(error)));
        mBody = body;
        mHeaders = headers;
        mListener = listener;
        setShouldCache(false);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return mBody == null ? null : mBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new AuthFailureError(e.toString());
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders == null ? super.getHeaders() : mHeaders;
    }

    @Override
    protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return com.android.volley.Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onTagResponse(response, getTag());
    }
}
