/*
 * Builds a named event with the given tag and copies each top-level key of the caller's JSON into
 * the inherited properties.
 */
package com.obterex.sdk.bi.events;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event named by the caller; its properties join the common ones.
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject customProperties) {
        super(eventName, eventTag);
        if (customProperties != null) {
            try {
                for (Iterator<String> keys = customProperties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A caller key equal to a common property overwrites it. A JSONException stops
                    // the copy partway, and the keys copied before it are kept.
                    properties.put(key, customProperties.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
