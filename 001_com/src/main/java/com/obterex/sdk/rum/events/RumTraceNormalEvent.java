/*
 * Builds a RUM event from a name and copies any given key-value pairs into the inherited
 * properties object.
 */
package com.obterex.sdk.rum.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A RUM event with the common fields and, optionally, its own properties.
 */
public class RumTraceNormalEvent extends RumBaseEvent {

    public RumTraceNormalEvent(String event) {
        super(event);
    }

    public RumTraceNormalEvent(String event, HashMap<String, Object> eventProperties) {
        super(event);
        // A null map leaves only the common fields. If a put throws, copying stops there and the
        // entries already added stay.
        if (eventProperties != null) {
            try {
                for (Map.Entry<String, Object> entry : eventProperties.entrySet()) {
                    properties.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
