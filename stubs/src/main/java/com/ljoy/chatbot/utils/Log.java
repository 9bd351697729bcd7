/*
 * Stand-in for AIHelp's log helper (com.ljoy.chatbot.utils.Log): writes to the Android log.
 */
package com.ljoy.chatbot.utils;

public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
