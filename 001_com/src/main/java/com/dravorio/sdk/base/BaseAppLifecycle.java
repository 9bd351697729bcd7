/*
 * Forwards the host activity's lifecycle calls to every registered IActivityLifecycle in list
 * order, logging each call first. It also remembers the latest activity passed to create, restart,
 * start or resume. It tracks whether the app is in the foreground from resume and pause.
 * Subclasses fill the protected list; no method here adds or removes listeners.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dravorio.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序生命周期管理实现类。
 */

public class BaseAppLifecycle implements IActivityLifecycle {
    /**
     * True between onResume and the next onPause; it starts false, so it reads false before the
     * first resume.
     */
    private boolean isAppInForeground = false;
    /**
     * Updated on create, restart, start and resume, but not on pause, stop or destroy. After
     * onDestroy it still refers to the destroyed activity until another activity arrives.
     */
    protected Activity mActivity;
    /**
     * Listeners are called in insertion order; an exception thrown by one ends the loop, so later
     * listeners miss that event.
     */
    protected List<IActivityLifecycle> activityLifecycles = new ArrayList<IActivityLifecycle>();

    public boolean isAppInForeground() {
        return this.isAppInForeground;
    }

    @Override
    public void onCreate(Activity activity) {
        Logger.d("Execute onCreate method. activity="+activity);
        mActivity = activity;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onCreate(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        Logger.d("Execute onRestart method. activity="+activity);
        mActivity = activity;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onRestart(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        Logger.d("Execute onStart method. activity="+activity);
        mActivity = activity;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        Logger.d("Execute onResume method. activity="+activity);
        mActivity = activity;
        // Set before notifying listeners, so a listener checking isAppInForeground during onResume
        // already sees true.
        isAppInForeground = true;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.d("Execute onPause method. activity="+activity);
        // Cleared before listeners run, so they see false during onPause; mActivity is left
        // unchanged.
        isAppInForeground = false;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        Logger.d("Execute onStop method. activity="+activity);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onStop(activity);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // This hook and the ones after it only log and forward; they change no state held here.
        Logger.d("Execute onNewIntent method. intent="+intent);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("Execute onActivityResult method. requestCode="+requestCode+", resultCode="+resultCode+", data="+data);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // String concatenation logs the array references, not their elements.
        Logger.d("Execute onRequestPermissionsResult method. requestCode="+requestCode+", permissions="+permissions+", grantResults="+grantResults);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("Execute onConfigurationChanged method. newConfig="+newConfig);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d("Execute onBackPressed method.");
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onBackPressed();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.d("Execute onDestroy method. activity="+activity);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onDestroy(activity);
        }
    }

}
