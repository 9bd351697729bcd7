/*
 * Wraps analytics events in one JSON shape, {"ev": name, "attrs": {...}}, and passes the text to a
 * handler set from outside. A KPI event is an event named kpi that carries a msg_type attribute.
 * init sends a single launch KPI however often it is called. Events traced before
 * setRUMHandleEvent only log a warning and are dropped.
 */
package com.dravorio.sdk.rum;

import android.util.Log;

import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.utils.PZAppData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PZRUMHelper {
    private static PZRUMHelper _instance;
    private boolean initialized = false;
    /**
     * Both JSON fields are rebuilt on every traceEvent call, so they hold the last event built.
     */
    private JSONObject jsonAttrs = null;
    private JSONObject json = null;
    private Analyze.RUMHandleEvent rumHandleEvent;

    private PZRUMHelper() {
    }

    public static PZRUMHelper getInstance() {
        if (_instance == null) {
            synchronized (PZRUMHelper.class) {
                if (_instance == null) {
                    _instance = new PZRUMHelper();
                }
            }
        }
        return _instance;
    }

    public void init() {
        if (!initialized) {
            traceKPIEvent("launch");
            // The flag is set after the launch event is traced, so a second init does not trace it
            // again.
            initialized = true;
        }
    }

    public void traceKPIEvent(String msgType) {
        traceKPIEvent(msgType, PZAppData.getInstance().getKPIAttrs());
    }

    /**
     * msg_type is written into the map the caller passes, replacing any msg_type already in it.
     */
    public void traceKPIEvent(String msgType, Map<String, Object> kpiAttrs) {
        kpiAttrs.put("msg_type", msgType);
        traceEvent("kpi", kpiAttrs);
    }

    public void traceCustomEvent(String eventName, Map<String, Object> eventAttrs) {
        traceEvent(eventName, eventAttrs);
    }

    public void traceEvent(String eventName, Map<String, Object> attrs) {
        // The shared RUM attributes are merged into the caller's map, and for a key present in
        // both, the shared value replaces the caller's.
        attrs.putAll(PZAppData.getInstance().getRUMAttrs());
        jsonAttrs = new JSONObject();
        json = new JSONObject();

        try {
            for (String key : attrs.keySet()) {
                jsonAttrs.put(key, attrs.get(key));
            }
            json.put("ev", eventName);
            json.put("attrs", jsonAttrs);
            if (rumHandleEvent != null) {
                rumHandleEvent.handleEvent(json.toString());
            } else {
                Log.w("PZRUMHelper", "rumHandleEvent is null, Unity need call setRUMHandleEvent method.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRUMHandleEvent(Analyze.RUMHandleEvent rumHandleEvent) {
        this.rumHandleEvent = rumHandleEvent;
    }
}
