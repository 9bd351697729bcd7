/*
 * A Core-stream event named new_user that carries only the inherited common properties.
 */
package com.obterex.sdk.bi.events;

/**
 * KPI event: a new user was created.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
