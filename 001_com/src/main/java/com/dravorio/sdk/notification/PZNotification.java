/*
 * Schedules local notifications as alarms and shows both local and remote notifications. A
 * scheduled notification is a broadcast PendingIntent that carries the title, subtitle, message,
 * data, sound name and layout flag. AlarmManager fires it after the delay, once or repeatedly, and
 * the broadcast is handled elsewhere. Each scheduled notification takes the next request code from
 * a counter in shared preferences, and cancelAllNotifications walks those codes to cancel every
 * pending alarm and then resets the counter. createNotification builds and posts the visible
 * notification, and from Android 8 it picks a channel per sound through createChannelId.
 */
package com.dravorio.sdk.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;
import com.zalnerix.matchville.resources.R;

/**
 * 本地通知与远程推送通知。到期时发送广播，由 PZNotificationService 显示
 */
public class PZNotification {
    /**
     * Public so the receiving side can filter on it, and broadcastIntent limits delivery to this
     * app's package.
     */
    public static final String ACTION = "com.dravorio.local.notification.action";
    private static final String CHANNEL_ID = "com.dravorio.sdk.notification";
    private static final String PREFS = "com.dravorio.sdk.notification";
    /**
     * Stores the next unused request code, which is also how many codes were issued since the last
     * cancelAllNotifications.
     */
    private static final String KEY_COUNT = "pz_notification_count";
    /** Each notification shown gets its own id, so none replaces another. */
    private static int nextNotificationId = (int) System.currentTimeMillis();

    /**
     * The interval is 0, so the alarm fires once.
     */
    public static void displayLocalNotification(String title, String subTitle, String message, String data, String audioFileName, int delaySeconds, boolean custom) {
        schedule(PZPlatform.getInstance().getActivity(), title, subTitle, message, data, audioFileName, custom, delaySeconds, 0);
    }

    /**
     * Always uses the custom layout and no subtitle.
     */
    public static void displayLocalCustomNotification(String title, String message, String data, String audioFileName, int delaySeconds) {
        schedule(PZPlatform.getInstance().getActivity(), title, "", message, data, audioFileName, true, delaySeconds, 0);
    }

    /**
     * Uses the standard layout with no subtitle, and intervalSeconds must be above 0 to repeat,
     * since 0 or less falls back to a single alarm.
     */
    public static void displayLocalRepeatNotification(String title, String message, String data, String audioFileName, int delaySeconds, long intervalSeconds) {
        schedule(PZPlatform.getInstance().getActivity(), title, "", message, data, audioFileName, false, delaySeconds, intervalSeconds);
    }

    /**
     * 启动 PZNotificationService（其接收器处理广播），并用 AlarmManager 在 delaySeconds 秒后发送广播；
     * intervalSeconds > 0 时按间隔重复
     */
    private static void schedule(Context context, String title, String subTitle, String message, String data, String audioFileName,
                                 boolean custom, int delaySeconds, long intervalSeconds) {
        // The service is started before the alarm is set.
        ContextCompat.startForegroundService(context, new Intent(context, PZNotificationService.class));

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read, then store plus one: the first call gets code 0 and stores 1, the next gets 1 and
        // stores 2.
        int requestCode = prefs.getInt(KEY_COUNT, 0);
        prefs.edit().putInt(KEY_COUNT, requestCode + 1).apply();

        Intent intent = broadcastIntent(context);
        intent.putExtra("title", title);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("message", message);
        intent.putExtra("data", data);
        intent.putExtra("soundName", audioFileName);
        intent.putExtra("custom", custom);
        // Intents that differ only in extras count as the same PendingIntent, so the distinct
        // request code keeps each schedule separate; with a reused code, FLAG_UPDATE_CURRENT would
        // overwrite the earlier extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Counts from boot and includes deep sleep, so the wall clock has no effect; the 1000L
        // keeps the product in long, and a delay of 90 triggers 90,000 ms from now.
        long triggerAt = SystemClock.elapsedRealtime() + delaySeconds * 1000L;
        if (intervalSeconds > 0) {
            // An interval of 3600 repeats hourly after the first trigger; from API 19 the system
            // may batch these alarms, so the timing is not exact.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, intervalSeconds * 1000L, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
        Logger.d("PZNotification scheduled id=" + requestCode + ", delay=" + delaySeconds + ", interval=" + intervalSeconds);
    }

    private static Intent broadcastIntent(Context context) {
        // Holds only the action and package, with no extras, so cancelAllNotifications can rebuild
        // a matching PendingIntent for any request code, because matching ignores extras.
        return new Intent(ACTION).setPackage(context.getPackageName());
    }

    /**
     * 清除通知栏中已显示的通知
     */
    public static void clearAllNotifications(Activity activity) {
        // Removes only notifications already posted; scheduled alarms keep firing.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * 取消所有尚未发送的（含重复的）本地通知
     */
    public static void cancelAllNotifications() {
        Context context = PZPlatform.getInstance().getActivity();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_COUNT, 0);
        // Tries every code issued since the last reset, and FLAG_NO_CREATE returns null instead of
        // creating one for codes with no live PendingIntent.
        for (int requestCode = 0; requestCode < count; requestCode++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, broadcastIntent(context),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // Cancels both the alarm and the PendingIntent itself, so the code is free again.
                pendingIntent.cancel();
            }
        }
        // The reset makes numbering start again at 0 for the next schedule.
        prefs.edit().putInt(KEY_COUNT, 0).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        // Reflects the user's app-level notification switch, not any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 打开本应用的通知设置页面
     */
    public static void openNotificationSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * 显示远程推送消息，点击时启动应用并带上 data
     */
    public static void displayRemoteNotification(String message, String audioFileName, String dataJson, Context context) {
        // Opens the package's launcher activity, and data is attached only when given so the app
        // can read it from the start intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (dataJson != null)
            launchIntent.putExtra("data", dataJson);
        // The current time cast to int acts as the request code, so notifications posted at
        // different milliseconds get separate PendingIntents and each keeps its own data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the app's label as the title, and the subtitle stays empty.
        String title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        createNotification(context, pendingIntent, title, "", message, audioFileName, false);
    }

    /**
     * 显示一条通知；custom 为 true 时使用 pz_notification 布局
     */
    public static void createNotification(Context context, PendingIntent pendingIntent, String title, String subTitle, String message, String soundName, boolean custom) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getNotificationBuilder(context);
        // If the package lookup fails, the error is only printed and the builder keeps the base
        // channel id from getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder.setChannelId(createChannelId(context, notificationManager, soundName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        builder.setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(subTitle)) {
            builder.setSubText(subTitle);
        }
        // From Android 8 the channel's sound governs, so this call matters only on earlier
        // versions; a name that is missing or unknown leaves the default sound.
        Uri sound = getSoundUri(context, soundName);
        if (sound != null) {
            builder.setSound(sound);
        }
        if (custom) {
            // The custom view shows the icon, title and message only, so a subtitle is not drawn
            // inside it.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pz_notification);
            views.setImageViewResource(R.id.icon, getSmallIcon(context));
            views.setTextViewText(R.id.title, title);
            views.setTextViewText(R.id.message, message);
            builder.setCustomContentView(views);
        }
        // Post-increment gives each notification a new id, and the int wraps silently at its
        // maximum.
        notificationManager.notify(nextNotificationId++, builder.build());
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Older versions use the constructor without a channel.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The timestamp is set to the moment the builder is made.
        return builder.setSmallIcon(getSmallIcon(context)).setWhen(System.currentTimeMillis());
    }

    /**
     * 每种提示音一个通知渠道（渠道建立后提示音不可改），返回渠道 id
     */
    public static String createChannelId(Context context, NotificationManager notificationManager, String soundName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Read only to get the app label for the channel name; it throws NameNotFoundException,
        // which callers must handle.
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
        Uri sound = getSoundUri(context, soundName);
        // For example, a soundName of coin that exists under res/raw gives the base id plus .coin,
        // while an empty or unknown name gives the base id.
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "." + soundName;
        // A channel is created only when that id is missing, so an existing channel keeps its
        // first sound and importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, pm.getApplicationLabel(info), NotificationManager.IMPORTANCE_HIGH);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * res/raw 下按名称找到的提示音，找不到时为 null
     */
    private static Uri getSoundUri(Context context, String soundName) {
        if (TextUtils.isEmpty(soundName)) return null;
        // Names have no file extension, and getIdentifier returns 0 when nothing matches, so the
        // method returns null.
        int id = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    private static int getSmallIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        // Uses the system's default app icon when the app declares none (icon id 0).
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }
}
