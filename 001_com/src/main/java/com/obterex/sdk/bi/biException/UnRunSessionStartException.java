/*
 * An unchecked exception whose fixed message says a session end came before any session start.
 */
package com.obterex.sdk.bi.biException;

/**
 * A session end was traced while no BI session had started.
 */
public class UnRunSessionStartException extends RuntimeException {

    public UnRunSessionStartException() {
        super("session_end traced before session_start");
    }
}
