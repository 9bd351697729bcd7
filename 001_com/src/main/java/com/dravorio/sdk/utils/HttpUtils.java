/*
 * Sends blocking POST requests with either a JSON body or a URL-encoded form body. Both go through
 * one private method that opens the connection, writes the UTF-8 body and reads the reply. Every
 * failure, including a non-200 status code, is logged and returned as null, so callers must check
 * the result for null and must call from a background thread.
 */
package com.dravorio.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同步 HTTP 请求，需在子线程调用。失败时返回 null
 */
public class HttpUtils {
    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * POST 一个 JSON 请求体
     */
    public static String post(String url, JSONObject json) {
        return post(url, json.toString(), "application/json; charset=utf-8");
    }

    /**
     * POST 表单 (key=value&...)，值取其字符串形式
     */
    public static String post(String url, HashMap<String, Object> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Separators go only between pairs, and order follows HashMap iteration, so {a="x
                // y", b=null} may produce "a=x+y&b=" or "b=&a=x+y".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return post(url, body.toString(), "application/x-www-form-urlencoded; charset=utf-8");
    }

    private static String post(String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Only 200 is accepted; other 2xx codes such as 201 also return null.
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.w("HttpUtils post " + url + " responseCode=" + code);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across 4096-byte reads is still decoded correctly.
            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            Logger.w("HttpUtils post " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (connection != null) connection.disconnect();
        }
    }
}
