/*
 * Stand-in for the Unity engine host's activity (com.unity3d.player.UnityPlayerActivity): the
 * activity a Unity game runs in. It makes itself the current activity, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Unity's activity, this one builds and shows no player view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
