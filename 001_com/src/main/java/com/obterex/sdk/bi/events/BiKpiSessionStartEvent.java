/*
 * A Core-stream event named session_start that carries only the common properties.
 */
package com.obterex.sdk.bi.events;

/**
 * KPI event: a game session started.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {

    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
