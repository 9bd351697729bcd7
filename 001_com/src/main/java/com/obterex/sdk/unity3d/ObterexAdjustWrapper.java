/*
 * Passes Unity event-tracking calls to ObterexAdjustHelper, optionally with parameters that arrive
 * as a JSON object string and are flattened into a String map.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;

import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;
import com.obterex.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAdjustWrapper {
    private static final String LOG_TAG = ObterexAdjustWrapper.class.getSimpleName();

    public static void adjustTrackEvent(String eventToken) {
        LogUtil.d(LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        ObterexAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }

    public static void adjustTrackEvent(String eventToken, String paramJson) {
        LogUtil.d(LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        // Null or empty JSON falls back to the parameterless overload.
        if (TextUtils.isEmpty(paramJson)) {
            adjustTrackEvent(eventToken);
        } else {
            try {
                JSONObject paramJsonObject = new JSONObject(paramJson);
                Iterator<String> keys = paramJsonObject.keys();
                HashMap<String, String> param = new HashMap<String, String>();
                // Copies each top-level key with its value as a string; for example, {"level":"3"}
                // becomes the map entry level→3.
                while (keys.hasNext()) {
                    String key = keys.next();
                    param.put(key, paramJsonObject.getString(key));
                }
                ObterexAdjustHelper.getInstance().adjustTrackEvent(eventToken, param);
            } catch (JSONException e) {
                // Malformed JSON is only printed, so the event is not tracked at all.
                e.printStackTrace();
            }
        }
    }
}
