/*
 * Hosts a broadcast receiver that turns local notification broadcasts into system notifications
 * while the app is in the background. The receiver is registered in onCreate for
 * com.dravorio.local.notification.action and unregistered in onDestroy, so broadcasts produce
 * notifications only while this service exists. Each broadcast's extras supply the title,
 * sub_title, message, soundName and custom values, plus an optional data string that is attached
 * to the app's launch intent for the notification tap.
 */
package com.dravorio.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;

public class PZNotificationService extends Service {
    /**
     * Used as the foreground notification id, which startForeground requires to be non-zero, and a
     * process id is positive.
     */
    private final int PID = android.os.Process.myPid();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravorio.local.notification.action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and because the
            // flag exists only from API 33, older versions use the plain overload.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the app is in the foreground the broadcast is only logged and dropped, and
            // nothing is kept to show later.
            if (PZPlatform.getInstance().isAppInForeground()) {
                Logger.d("isAppInForeground: " + PZPlatform.getInstance().isAppInForeground() + ", don't show notification");
            } else {
                Bundle extras = intent.getExtras();
                PackageManager pm = context.getPackageManager();
                // The notification tap opens the app's launcher activity.
                Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationInfo().packageName);
                String data = (String) extras.get("data");
                if (data != null)
                    launchIntent.putExtra("data", data);
                // a request code per data, so a shown notification keeps its own data when another is posted
                PendingIntent pendingIntent = PendingIntent.getActivity(context, data == null ? 0 : data.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                String title = (String) extras.get("title");
                if (TextUtils.isEmpty(title)) {
                    // A labelRes of 0 means the label is a literal string rather than a resource,
                    // so it is read through getApplicationLabel instead.
                    int labelRes = context.getApplicationInfo().labelRes;
                    if (labelRes == 0)
                        title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
                    else if (labelRes > 0)
                        title = context.getString(labelRes);
                }
                PZNotification.createNotification(context, pendingIntent, title, (String) extras.get("sub_title"), (String) extras.get("message"), (String) extras.get("soundName"), (boolean) extras.get("custom"));
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This builder is used only for the brief foreground start. On API 26 and above a channel
        // is created first, because notifications there must belong to one.
        NotificationCompat.Builder builder = PZNotification.getNotificationBuilder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                PZNotification.createChannelId(this, notificationManager, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        startForeground(PID, builder.build());
        // stopForeground(true) takes the service out of the foreground state and removes the
        // notification it just posted, so nothing stays on screen.
        stopForeground(true);
        stopForeground(false);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(receiver);
    }
}
