/*
 * Passes every Activity callback to the PZPlatform singleton after the Unity base class has
 * handled it; ObterexSdk gets only creation and activity results. When the activity is created and
 * whenever a running activity receives a new intent, sendLaunchData reads that intent and passes
 * any notification "data" extra and any data URI to Unity through UnityMessage.
 */
package com.zalnerix.matchville;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.unity.base.UnityMessage;
import com.obterex.sdk.ObterexSdk;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: the Unity activity, handing its lifecycle on to the SDKs.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each callback calls super first, so Unity's player has handled the event before
        // PZPlatform sees it.
        super.onCreate(savedInstanceState);
        PZPlatform.getInstance().onCreate(this);
        // ObterexSdk receives only creation, with the saved state, and activity results; no other
        // lifecycle callback reaches it.
        ObterexSdk.onCreate(this, savedInstanceState);
        // The launching intent is checked here as well as in onNewIntent, so a notification tap or
        // deep link that cold-starts the app also reaches Unity.
        sendLaunchData(getIntent());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PZPlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PZPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PZPlatform.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PZPlatform.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PZPlatform.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PZPlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this intent rather
        // than the one that launched the activity.
        setIntent(intent);
        PZPlatform.getInstance().onNewIntent(intent);
        sendLaunchData(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PZPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
        ObterexSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PZPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PZPlatform.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PZPlatform.getInstance().onBackPressed();
    }

    /** A tapped notification's data (the "data" extra) and a deep link's URI go to Unity. */
    private void sendLaunchData(Intent intent) {
        // The two checks are independent. An intent with both a "data" extra and a URI sends both
        // messages, the notification first, and an intent with neither sends nothing.
        String data = intent.getStringExtra("data");
        if (data != null) {
            UnityMessage.unitySendPushNotificationMessage(data);
        }
        if (intent.getData() != null) {
            UnityMessage.unitySendDeepLinkMessage(intent.getData().toString());
        }
    }
}
