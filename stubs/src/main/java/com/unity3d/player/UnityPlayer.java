/*
 * Stand-in for the Unity engine host (com.unity3d.player.UnityPlayer): not the engine.
 * It holds the activity the game runs in and takes the messages that the SDK sends back to
 * the game: each is printed on one line and kept for the caller to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, as "gameObject.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Unity would call that method on the named game object; this stub only records and prints it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
