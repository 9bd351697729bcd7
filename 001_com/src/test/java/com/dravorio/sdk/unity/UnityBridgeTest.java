/*
 * Drives UnityBridge the way the Unity side would, on a Robolectric MainActivity, and checks what
 * comes back. Each bridge call posts its result to UnityPlayer.messages as a string
 * "Bridge.Method(payload)", which take() pulls out after running the main looper. The screens the
 * bridge opens are read from the activity's started intents. setUp gives every test a fresh
 * activity, an empty message list and an empty push token. Each test calls initNativeSDK before
 * anything else, because the getters, events and screens read the config that init loads. Adjust
 * events are read back from the queue file that library writes, and Facebook events from
 * StandinGraph.
 */
package com.dravorio.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravorio.sdk.survey.PZSurveyActivity;
import com.dravorio.sdk.utils.PZDevice;
import com.adjust.sdk.ActivityPackage;
import com.dravorio.sdk.fcm.PZFirebaseMessagingService;
import com.facebook.StandinGraph;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ljoy.chatbot.ChatMainActivity;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.List;

/** Start and init, getters, survey, analytics, FAQ, review, settings, message box. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private Activity activity;
    private UnityBridge bridge;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is running before the
        // bridge is made.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static list still holds the messages of an earlier test in the same sandbox, so it
        // is emptied under its lock before each test.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        PZFirebaseMessagingService.deviceToken = ""; // a new process: no token yet
        bridge = new UnityBridge();
        // Every message the bridge sends is addressed to this object name, which is why take()
        // searches for the prefix "Bridge.".
        bridge.setGameObjectName("Bridge");
        bridge.setRUMHandleEvent("");
    }

    /** The message sent to Unity's {@code method}, taken from those sent so far. */
    private String take(String method) {
        // Pending main-looper tasks run first, so anything posted to the main thread is in the
        // list before it is searched. The first message with the prefix is removed, so a second
        // take of the same method finds the next one. Only the payload is returned: for
        // "Bridge.HandleInit({...})" the prefix is 7 + 10 + 1 = 18 characters, so the result is
        // substring(18, length - 1).
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = "Bridge." + method + "(";
        for (String message : UnityPlayer.messages) {
            if (message.startsWith(prefix)) {
                // The method returns right after the removal, so the loop never steps on over the
                // changed list.
                UnityPlayer.messages.remove(message);
                return message.substring(prefix.length(), message.length() - 1);
            }
        }
        // The failure lists the messages that are left, which shows what was sent instead.
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }

    @Test
    public void initReportsInitPushTokenAndLaunchThenShowsFAQs() throws Exception {
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"debug\":true}");
        assertEquals("{\"code\":0,\"message\":\"SDK init successful !\"}", take("HandleInit"));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, take("HandlePushDeviceToken"));
        // The launch KPI event comes after a delay, so the looper clock is moved one second
        // forward before the event is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject launch = new JSONObject(take("HandleEvent"));
        assertEquals("kpi", launch.getString("ev"));
        assertEquals("launch", launch.getJSONObject("attrs").getString("msg_type"));
        // Polls up to 100 times at 20 ms, about 2 s, while the id still reads "unknow". It then
        // expects 36 characters, the length of a UUID in its dashed text form.
        for (int i = 0; i < 100 && "unknow".equals(PZDevice.getGooglePlayAdId(activity)); i++) {
            Thread.sleep(20); // the advertising id is looked up in the background
        }
        assertEquals(36, PZDevice.getGooglePlayAdId(activity).length());

        bridge.showFAQs();
        // The chat screen is not run: its intent is only read from the shadow, to check its class
        // and appId extra.
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("matchville_platform", faq.getStringExtra("appId"));
    }

    @Test
    public void gettersGiveTheConfigAndDeviceValuesAndRumFollowsDebug() {
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"debug\":true}");
        assertEquals("1.1.1", bridge.getSDKVersion());
        assertEquals("1.0.0", bridge.getAppVersion());
        // The client id is the same on every call and has the 36-character UUID form.
        assertEquals(bridge.getClientId(), bridge.getClientId());
        assertEquals(36, bridge.getClientId().length());
        assertEquals("matchville-bugly", bridge.getAppId_BLY());
        assertEquals("matchville-rum-debug", bridge.getAppId_RUM());
        assertEquals("rum-token-debug", bridge.getToken_RUM());
        assertEquals("https://rum.gamevendor.example/rum", bridge.getUrl_RUM());
        // A second init with debug false switches the RUM app id and token. Init can therefore be
        // repeated, and the config of the last call is the one the getters use.
        bridge.initNativeSDK("{\"gameId\":\"1001\",\"debug\":false}");
        assertEquals("matchville-rum", bridge.getAppId_RUM());
        assertEquals("rum-token", bridge.getToken_RUM());
    }

    @Test
    public void surveyPageCloseReachesUnity() throws Exception {
        bridge.initNativeSDK("{\"gameId\":\"1001\"}");
        // Init messages are dropped so the list holds only what the survey step sends.
        UnityPlayer.messages.clear();
        bridge.showSurveys("7");
        // showSurveys starts the survey screen for a result, with request code 2. Robolectric does
        // not launch it, so the test builds PZSurveyActivity itself from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        ActivityController<PZSurveyActivity> survey = Robolectric.buildActivity(PZSurveyActivity.class, started.intent).setup();
        WebView page = (WebView) ((ViewGroup) survey.get().findViewById(android.R.id.content)).getChildAt(0);
        // The loaded page URL ends with the survey id 7 passed in, the client id, and the game id
        // 1001 from init.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("?mid=7&uid=" + bridge.getClientId() + "&game_id=1001"));
        survey.get().close("{\"code\":0,\"message\":\"thanks\"}");
        assertTrue(survey.get().isFinishing());
        ShadowActivity shadow = shadowOf(survey.get());
        // The survey's result code and intent are handed back to the main activity. HandleSurvey
        // is taken after this, carrying the text given to close() unchanged.
        shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("{\"code\":0,\"message\":\"thanks\"}", take("HandleSurvey"));
    }

    @Test
    public void traceEventsReachUnityAndFacebook() throws Exception {
        bridge.initNativeSDK("{\"gameId\":\"1001\"}");
        // StandinGraph keeps every Facebook event it is given, so it is reset here and only the
        // two logged below are left to compare.
        StandinGraph.reset();
        UnityPlayer.messages.clear();
        // Game info is set before the event. The event then carries app_id 1001 from init next to
        // its own attrs.
        bridge.setGameInfo("{\"gameVersion\":\"2.1\",\"resVersion\":\"r5\",\"language\":\"fr\"}");
        bridge.traceEvent("level_up", "{\"lv\":\"3\"}");
        JSONObject json = new JSONObject(take("HandleEvent"));
        assertEquals("level_up", json.getString("ev"));
        assertEquals("3", json.getJSONObject("attrs").getString("lv"));
        assertEquals("1001", json.getJSONObject("attrs").getString("app_id"));
        // The Adjust event's callback parameters include the client id. traceCompleteTutorial also
        // queues an Adjust event with token ct01ev, which only has to be found.
        bridge.traceADJEvent("abc123");
        assertEquals(bridge.getClientId(), adjustEvent("abc123").getString("client_uuid"));
        bridge.traceFBEvent("x", "{\"a\":\"1\"}");
        bridge.traceCompleteTutorial();
        adjustEvent("ct01ev");
        // Both Facebook events appear in call order, and complete_tutorial has empty params.
        assertEquals("[{\"name\":\"x\",\"params\":{\"a\":\"1\"}}, {\"name\":\"complete_tutorial\",\"params\":{}}]",
                StandinGraph.events().toString());
    }

    /** The callback parameters of the event that Adjust queued to send (its package queue file). */
    @SuppressWarnings("unchecked")
    private JSONObject adjustEvent(String token) throws Exception {
        // Adjust writes its pending packages to this file as a serialized List of ActivityPackage.
        // The file is reread up to 250 times at 20 ms, about 5 s, until a package with the event
        // token shows up.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoPackageQueue");
        for (int i = 0; i < 250; i++) {
            if (queue.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
                    for (ActivityPackage p : (List<ActivityPackage>) in.readObject()) {
                        if (token.equals(p.getParameters().get("event_token"))) {
                            // callback_params is held as a JSON string among the package
                            // parameters.
                            return new JSONObject(p.getParameters().get("callback_params"));
                        }
                    }
                } catch (java.io.IOException e) {
                    // being written
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Adjust has no event " + token);
    }

    @Test
    public void reviewSettingsAndMessageBoxOpenTheirScreens() {
        bridge.initNativeSDK("{\"gameId\":\"1001\"}");
        // The review link and the settings screen both name the app's own package, read from the
        // started intents.
        bridge.storeReview();
        assertEquals("market://details?id=com.zalnerix.matchville", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.goToSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zalnerix.matchville", settings.getDataString());
        // showMessageBox is static. The latest AlertDialog is read only after the main looper has
        // been idled.
        UnityBridge.showMessageBox("t", "m");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("t", shadowOf(dialog).getTitle().toString());
        assertEquals("m", shadowOf(dialog).getMessage().toString());
    }
}
