/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift.support;

import com.helpshift.support.flows.Flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The options of one FAQ or conversation screen. */
public class ApiConfig {

    final Map<String, Object> options;
    final Metadata metadata;
    final List<Flow> flows;

    private ApiConfig(Builder builder) {
        options = new HashMap<>(builder.options);
        metadata = builder.metadata;
        flows = builder.flows;
    }

    /** The options as a map, metadata included. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(options);
        if (metadata != null) {
            map.put("hs-custom-metadata", metadata.getData());
        }
        return map;
    }

    public static class Builder {
        private final Map<String, Object> options = new HashMap<>();
        private Metadata metadata;
        private List<Flow> flows = new ArrayList<>();

        public Builder setRequireEmail(boolean require) {
            options.put("requireEmail", require);
            return this;
        }

        public Builder setShowSearchOnNewConversation(boolean show) {
            options.put("showSearchOnNewConversation", show);
            return this;
        }

        public Builder setShowConversationResolutionQuestion(boolean show) {
            options.put("showConversationResolutionQuestion", show);
            return this;
        }

        public Builder setCustomMetadata(Metadata customMetadata) {
            metadata = customMetadata;
            return this;
        }

        public Builder setEnableContactUs(Support.EnableContactUs enableContactUs) {
            options.put("enableContactUs", enableContactUs.name());
            return this;
        }

        public Builder setExtras(Map extras) {
            if (extras != null) {
                for (Object key : extras.keySet()) {
                    options.put(String.valueOf(key), extras.get(key));
                }
            }
            return this;
        }

        public Builder setCustomContactUsFlows(List<Flow> contactUsFlows) {
            flows = contactUsFlows == null ? new ArrayList<>() : new ArrayList<>(contactUsFlows);
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
