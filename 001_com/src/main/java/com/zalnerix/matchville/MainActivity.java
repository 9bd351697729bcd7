package com.zalnerix.matchville;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: the Unity activity, handing its lifecycle on to the SDKs.
 */
public class MainActivity extends UnityPlayerActivity {
}
