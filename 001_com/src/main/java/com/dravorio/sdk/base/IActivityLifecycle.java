/*
 * Lists the Activity callbacks that an SDK component receives when its host forwards them.
 * Lifecycle steps pass the Activity; new-intent, result, permission, configuration and back-press
 * calls carry only their own arguments.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity 生命周期接口
 */
public interface IActivityLifecycle {
    void onCreate(Activity activity);

    void onRestart(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onBackPressed();

    void onDestroy(Activity activity);
}
