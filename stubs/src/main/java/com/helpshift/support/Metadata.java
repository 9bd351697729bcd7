/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift.support;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Custom metadata and tags attached to the user's issues. */
public class Metadata {

    private final Map<String, Object> data;
    private final String[] tags;

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.tags = tags == null ? new String[0] : tags.clone();
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String[] getTags() {
        return tags.clone();
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            shown.put(entry.getKey(), value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return shown + " tags " + Arrays.toString(tags);
    }
}
