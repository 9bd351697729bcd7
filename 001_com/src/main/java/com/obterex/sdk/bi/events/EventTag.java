/*
 * Each constant carries its stream suffix, which getTagSuffix returns.
 */
package com.obterex.sdk.bi.events;

/**
 * The two BI event streams: KPI events (Core) and game-defined events (Custom). The suffix is
 * appended to the app tag to name the stream at the log server.
 */
public enum EventTag {
    Core(".core"),
    Custom(".custom");

    /**
     * Example: with an app tag of "mygame", Core yields "mygame.core" and Custom yields
     * "mygame.custom".
     */
    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
