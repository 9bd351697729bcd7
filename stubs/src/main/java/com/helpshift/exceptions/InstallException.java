/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift.exceptions;

/** The install was refused (a missing key, domain or app id). */
public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
