/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging): a push message, its sender
 * and its data.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /**
     * Firebase builds a RemoteMessage from a Bundle, not from a sender and a map.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
