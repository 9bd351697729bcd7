/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift.support.flows;

import java.util.Map;

/** A "contact us" choice that opens a conversation with its own config. */
public class ConversationFlow implements Flow {

    private final String label;
    private final Map config;

    public ConversationFlow(String label, Map config) {
        this.label = label;
        this.config = config;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public Map getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return label;
    }
}
