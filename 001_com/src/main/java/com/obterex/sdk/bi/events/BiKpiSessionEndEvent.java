/*
 * A Core-stream session_end event carrying session_length, which is read once from ContextUtils at
 * construction, so the event must be built at the moment the session ends.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * KPI event: the game session ended, with its length in milliseconds.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {

    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            properties.put("session_length", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
