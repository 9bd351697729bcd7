/*
 * Keeps one sampling config, set by initialize, and for each event compares a random draw with the
 * rate for the event's name to decide whether it is sent.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;

import java.util.Random;

import org.json.JSONObject;

/**
 * Decides which RUM events are sent. The "sampling" config maps an event name to the share of
 * those events to send (0 to 1); "default" covers the names it does not list. Without a config,
 * or for a name with no rate, every event is sent.
 */
public class RumSampler {

    private static final RumSampler instance = new RumSampler();
    private final Random random = new Random();
    private JSONObject samplingConfig;

    public static RumSampler getInstance() {
        return instance;
    }

    public void initialize(JSONObject samplingConfig) {
        this.samplingConfig = samplingConfig;
    }

    public boolean isEventShouldBeSent(RumBaseEvent event) {
        if (samplingConfig == null) {
            return true;
        }
        // A rate for the event name is used first, then "default", then 1.0. Example: a rate of
        // 0.25 sends about one event in four and 0 sends none; 1 or more sends all, since
        // nextDouble is always below 1.
        double rate = samplingConfig.optDouble(event.eventName, samplingConfig.optDouble("default", 1.0));
        return random.nextDouble() < rate;
    }
}
