/*
 * A Volley POST that sends its string as a UTF-8 text/plain body and hands the response text,
 * decoded with the response charset or UTF-8, to the listener.
 */
package com.obterex.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Volley POST of a text body (log events, one per line); the answer is read as text.
 */
public class ObterexStringRequest extends Request<String> {

    private final String body;
    private final Response.Listener<String> listener;

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body bytes.
        return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name does not fail the request; the bytes are decoded with the
            // platform default charset instead.
            return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // Called on Volley's delivery thread, which is the main thread by default; network
        // failures and error statuses go to the error listener instead.
        listener.onResponse(response);
    }
}
