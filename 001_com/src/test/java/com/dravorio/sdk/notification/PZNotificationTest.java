/*
 * Robolectric tests for local and push notifications, driven through UnityBridge and checked on
 * the shadow NotificationManager and on the UnityPlayer message list. Scheduling takes two steps:
 * the bridge starts PZNotificationService, display runs that start command, and the notification
 * appears only after pass moves the main looper's clock past its delay. Whether local
 * notifications show depends on the activity's state, so tests pause and stop the activity to be
 * in the background.
 */
package com.dravorio.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dravorio.sdk.fcm.PZFirebaseMessagingService;
import com.dravorio.sdk.unity.UnityBridge;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;
import com.zalnerix.matchville.resources.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

/** Local notifications, what a tap hands to Unity, and push. */
@RunWith(RobolectricTestRunner.class)
public class PZNotificationTest {

    private ActivityController<MainActivity> controller;
    private UnityBridge bridge;
    private NotificationManager manager;
    private ServiceController<PZNotificationService> service;

    @Before
    public void setUp() {
        // With auto-scheduling on, alarms fire once the looper's clock passes their trigger time.
        // That is what lets pass() deliver due notifications.
        ShadowAlarmManager.setAutoSchedule(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        PZFirebaseMessagingService.deviceToken = ""; // a new process: no token yet
        bridge = new UnityBridge();
        bridge.setGameObjectName("Bridge");
    }

    /** Schedules through Unity's entry point, then runs the service it started (once), as Android would. */
    private void display(String json) {
        bridge.displayLocalNotification(json);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PZNotificationService.class.getName(), started.getComponent().getClassName());
        // The controller is built once and reused, so a second display sends its start command to
        // the same service instance instead of creating another.
        if (service == null) {
            service = Robolectric.buildService(PZNotificationService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    private void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void dueNotificationIsShownInTheBackgroundWithItsLayout() {
        controller.pause().stop();
        display("{\"style\":0,\"title\":\"T\",\"subtitle\":\"S\",\"message\":\"M\",\"data\":\"{\\\"k\\\":1}\","
                + "\"audioName\":\"push_sound_1\",\"delay\":2}");
        // The delay is 2 seconds. At 1 second nothing is shown, and after 2 more seconds (3 in
        // total) the plain style-0 notification is there.
        pass(1);
        assertEquals(0, shown().size());
        pass(2);
        Notification plain = shown().get(0);
        assertEquals("T", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("S", plain.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The data string travels in the tap intent's "data" extra, the same extra MainActivity
        // forwards to Unity.
        assertEquals("{\"k\":1}", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("data"));

        display("{\"style\":1,\"title\":\"CT\",\"message\":\"CM\",\"delay\":1}");
        pass(2);
        assertEquals(2, shown().size());
        // The test does not rely on the order of getAllNotifications; the custom notification is
        // the one that has a contentView.
        Notification custom = shown().get(0).contentView != null ? shown().get(0) : shown().get(1);
        assertEquals(R.layout.pz_notification, custom.contentView.getLayoutId());
        // Checking again after the second post shows that the first notification's tap data was
        // not overwritten.
        assertEquals("{\"k\":1}", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("data"));

        // clearAllNotifications removes notifications already shown. In the next test,
        // cancelAllNotifications only stops future ones.
        bridge.clearAllNotifications();
        assertEquals(0, shown().size());
    }

    @Test
    public void noNotificationInTheForegroundAndNoneAfterCancel() {
        // The activity is still resumed from setUp, so this notification is never posted even when
        // it is due.
        display("{\"title\":\"F\",\"message\":\"M\",\"delay\":1}");
        pass(2);
        assertEquals(0, shown().size());
        controller.pause().stop();
        // With the last two arguments 1 and 5, the test expects the first notification within two
        // seconds and another within the next five.
        bridge.displayLocalRepeatNotification("R", "again", "{}", "", 1, 5);
        pass(2);
        assertEquals(1, shown().size());
        pass(5);
        assertEquals(2, shown().size());
        bridge.cancelAllNotifications();
        // After cancelAllNotifications no new notification arrives in 20 seconds, but the two
        // already shown stay.
        pass(20);
        assertEquals(2, shown().size());
    }

    @Test
    public void grantAndTheTappedNotificationsDataAndDeepLinkReachUnity() throws Exception {
        // Notifications are enabled by default, so the first answer is 1; after they are disabled
        // the second answer is 0.
        bridge.hasGranted(0);
        shadowOf(manager).setNotificationsEnabled(false);
        bridge.hasGranted(0);
        // newIntent reaches the running activity's onNewIntent, whose sendLaunchData forwards the
        // extra and then the URI. Because setUp cleared the list, the exact comparison also proves
        // that nothing else was sent.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("data", "{\"k\":1}"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("matchville://level/3")));
        assertEquals(List.of("Bridge.HandleHasGranted(1)", "Bridge.HandleHasGranted(0)",
                "Bridge.HandlePushNotification({\"k\":1})", "Bridge.HandleDeepLink(matchville://level/3)"), UnityPlayer.messages);
    }

    @Test
    public void pushTokenIsReportedAndAPushMessageIsShown() throws Exception {
        bridge.initNativeSDK("{\"gameId\":\"1001\"}");
        // Idling lets init's token request finish and report before the token is compared.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, new JSONObject(bridge.getPushDeviceTokenMessage()).getString("device_token"));
        assertTrue(UnityPlayer.messages.contains("Bridge.HandlePushDeviceToken(" + token + ")"));

        // Unlike local notifications, this push is shown while the activity is still resumed. Its
        // "message" becomes the notification text, and its other keys end up in the tap intent's
        // data JSON.
        FirebaseMessagingService.deliver(controller.get(), "sender-1", new JSONObject("{\"message\":\"Crops ready\",\"k\":\"v\"}"));
        Notification push = shown().get(0);
        assertEquals("Crops ready", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("v", new JSONObject(shadowOf(push.contentIntent).getSavedIntent().getStringExtra("data")).getString("k"));
    }
}
