/*
 * Tests how game events reach the BI and RUM log servers and what happens offline.
 * ObterexLogServer keeps events across tests, so setUp records how many each server holds and bi()
 * and rum() return only the names received after that. Online tests install g1 and wait for counts
 * to reach a target. Offline tests turn Network off, install from the pre-config, wait for rows in
 * ObterexDBInstance, then turn Network on and wait for the resend and the removal of the sent
 * rows. Queue tests build BiEventQueue and RumEventQueue directly, and the crash tests cover the
 * RUM module's events and a crash file found on install.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexTestState;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.zalnerix.matchville.MainActivity;
import com.zalnerix.matchville.host.Network;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.ObterexConfigServer;
import standin.server.ObterexLogServer;

/** Game events to the BI and RUM log servers, offline storage and resend, crash files. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkWrapperEventsTest {

    /**
     * Kept as a controller, not just the activity, so a test can drive pause, stop and restart.
     */
    private ActivityController<MainActivity> controller;
    private int biBefore;
    private int rumBefore;

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ObterexSdkWrapper.setGameObject("Sdk");
        // The counts are taken before this test sends anything, so the slices below start after
        // them.
        biBefore = ObterexLogServer.events("bi").size();
        rumBefore = ObterexLogServer.events("rum").size();
    }

    private List<String> bi() {
        List<String> names = ObterexLogServer.eventNames("bi");
        // Each call fetches a new list, so repeated calls inside waitFor see events as they
        // arrive.
        return names.subList(biBefore, names.size());
    }

    private List<String> rum() {
        List<String> names = ObterexLogServer.eventNames("rum");
        return names.subList(rumBefore, names.size());
    }

    private void install() throws Exception {
        ObterexSdkWrapper.install(controller.get(), "g1", "g1-secret-key", "sandbox");
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
    }

    @Test
    public void gameEventsReachTheLogServers() throws Exception {
        install();
        // These six calls must yield exactly four BI events: new_user, session_start, payment and
        // session_end.
        ObterexSdkWrapper.logNewUser("u1");
        ObterexSdkWrapper.startGameServer();
        ObterexSdkWrapper.logUserLogin("u1");
        ObterexSdkWrapper.logUserInfoUpdate("s1", "u1", "Ann", "5", "1", true);
        ObterexSdkWrapper.logPayment("gem_1", "t1", "cargo", "{\"real_amount\":\"0.99\",\"real_currency\":\"USD\","
                + "\"virtual_currency\":\"100\",\"payment_type\":\"googleplay\",\"type\":\"inapp\"}");
        ObterexSdkWrapper.logUserLogout();
        // each event goes out in a request of its own, so they may arrive in any order
        assertTrue(waitFor(() -> bi().size() == 4));
        // Compared as a set because arrival order varies; the size check above keeps a duplicate
        // from hiding in the set.
        assertEquals(Set.of("new_user", "session_start", "payment", "session_end"), new HashSet<>(bi()));
        // The newest payment event carries the server, level and vip from logUserInfoUpdate and
        // the amount from the payment JSON, giving s1/5/1/0.99.
        JSONObject payment = new JSONObject(ObterexLogServer.lastEvent("bi", "payment")).getJSONObject("properties");
        assertEquals("s1/5/1/0.99", payment.getString("gameserver_id") + "/" + payment.getString("level")
                + "/" + payment.getString("vip_level") + "/" + payment.getString("amount"));

        // The foreground count before the cycle is the baseline, since the activity's own start
        // may already have sent one.
        int foregrounds = Collections.frequency(rum(), "app_foreground");
        // Going to the background and back must add app_background and at least one more
        // app_foreground.
        controller.pause().stop();
        controller.restart().start().resume();
        // the two events go out in requests of their own, so they may arrive in any order
        assertTrue(waitFor(() -> rum().contains("app_background") && Collections.frequency(rum(), "app_foreground") > foregrounds));
    }

    @Test
    public void offlineEventsAreStoredAndSentWhenTheNetworkReturns() throws Exception {
        Network.off();
        // With Network off, install reads the pre-config string the config server gives for g1
        // instead of asking the server.
        ObterexSdkWrapper.installOffLineModule(controller.get(), "g1", "g1-secret-key", "sandbox", ObterexConfigServer.preConfig("g1"));
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        ObterexSdkWrapper.logNewUser("u1");
        ObterexSdkWrapper.startGameServer();
        // Two calls leave two stored rows and nothing at the BI server yet.
        assertTrue(waitFor(() -> ObterexDBInstance.getInstance().getAllBiBeans().size() == 2));
        assertTrue(bi().isEmpty());

        Network.on();
        ObterexSdkWrapper.logUserLogin("u1");
        assertTrue(waitFor(() -> bi().size() == 2));
        // After the network returns, the stored rows reach the server as the same two events.
        assertEquals(Set.of("new_user", "session_start"), new HashSet<>(bi()));
        Thread.sleep(500); // the resend deletes the sent rows on its own thread
        // The database must end empty, so each stored row is sent and then removed.
        assertTrue(waitFor(() -> ObterexDBInstance.getInstance().getAllBiBeans().isEmpty()));
    }

    @Test
    public void twentyEventsStoredUnderALongOfflineTimeoutAreAllSent() throws Exception {
        Network.off();
        ObterexSdkWrapper.installOffLineModule(controller.get(), "g1", "g1-secret-key", "sandbox", ObterexConfigServer.preConfig("g1"));
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        // a game whose config keeps offline events for 25 days
        ObterexBi.getInstance().initialize(ObterexBi.getInstance().getModuleConfig().put("offline_timeout", 25));
        // Twenty identical events, each stored as a row under the longer timeout, must all be
        // resent, not only a first batch.
        for (int i = 0; i < 20; i++) {
            ObterexSdkWrapper.logNewUser("u1");
        }
        assertTrue(waitFor(() -> ObterexDBInstance.getInstance().getAllBiBeans().size() == 20));
        Network.on();
        ObterexSdkWrapper.logUserLogin("u1");
        assertTrue(waitFor(() -> bi().size() == 20));
    }

    @Test
    public void eventsStoredBeforeAnyUserAreSentWithTheLastLoggedInUser() throws Exception {
        Network.off();
        ObterexSdkWrapper.installOffLineModule(controller.get(), "g1", "g1-secret-key", "sandbox", ObterexConfigServer.preConfig("g1"));
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        // session_start is stored while no user has logged in.
        ObterexSdkWrapper.startGameServer();
        assertTrue(waitFor(() -> ObterexDBInstance.getInstance().getAllBiBeans().size() == 1));
        // what the account's passport login keeps
        LocalStorageUtils.save(LocalStorageUtils.KEY_UID_CREATE_TS, "{\"fpid\":\"100001\",\"created_ts\":\"1700000000000\"}");
        Network.on();
        // Once online, the stored event is sent with user_id taken from the fpid saved above,
        // 100001.
        assertTrue(waitFor(() -> bi().contains("session_start")));
        assertEquals("100001", new JSONObject(ObterexLogServer.lastEvent("bi", "session_start")).getString("user_id"));
        Thread.sleep(500); // the resend deletes the sent rows on its own thread
        assertTrue(waitFor(() -> ObterexDBInstance.getInstance().getAllBiBeans().isEmpty()));
    }

    @Test
    public void eventsLeftInTheQueueInOfflineModeAreStoredOneRowEach() throws Exception {
        // A flush threshold of 10 keeps both events queued until saveAll.
        BiEventQueue queue = new BiEventQueue("t", "k", "1", "https://log.gamevendor.example/bi/collect", 10);
        queue.add(EventTag.Core, "{\"event\":\"a\"}", 1);
        queue.add(EventTag.Core, "{\"event\":\"b\"}", 1);
        // With offline mode on, saveAll writes each queued event as its own row; rows come back in
        // add order, so b is second.
        ContextUtils.setIsOffLineMode(true);
        queue.saveAll();
        List<BiBean> rows = ObterexDBInstance.getInstance().getAllBiBeans();
        assertEquals(2, rows.size());
        assertEquals("b", new JSONObject(rows.get(1).getBiJson()).getString("event"));
    }

    @Test
    public void eventsSentByAForcedFlushAreNotSentAgain() throws Exception {
        // Both queues flush by themselves once three events are queued.
        BiEventQueue biQueue = new BiEventQueue("g1.global.sandbox", "g1-bi-key", "2.0", "https://log.gamevendor.example/bi/collect", 3);
        RumEventQueue rumQueue = new RumEventQueue("g1", "g1-rum", "g1-rum-key", "1.0", "https://rum.gamevendor.example/rum/collect", 3);
        for (String name : new String[]{"a", "b", "c", "d"}) {
            biQueue.add(EventTag.Custom, "{\"event\":\"" + name + "\"}", 1);
            rumQueue.add(new RumTraceNormalEvent(name));
            if (name.equals("a")) {
                // The forced flush after a sends only a; the queue must drop it, or the later
                // batch would repeat it.
                biQueue.forceFlush();
                rumQueue.forceFlush();
            }
        }
        // "a" by the forced flush, then "b", "c" and "d" once three are queued
        assertTrue(waitFor(() -> bi().size() == 4 && rum().size() == 4));
        // Both servers' names are merged and sorted, so each letter must appear exactly twice,
        // once per server; an a sent again would appear three times.
        List<String> sorted = new ArrayList<>(bi());
        sorted.addAll(rum());
        Collections.sort(sorted);
        assertEquals(List.of("a", "a", "b", "b", "c", "c", "d", "d"), sorted);
    }

    @Test
    public void theRumModuleSendsTheBackgroundAndCrashEventsItIsGiven() throws Exception {
        install();
        // These RUM calls go straight to the module, not through the wrapper, and both events must
        // reach the server.
        ObterexRum.getInstance().appBackGround();
        HashMap<String, Object> crash = new HashMap<>();
        crash.put("stack_info", "java.lang.IllegalStateException: boom");
        ObterexRum.getInstance().appCrashEvent(crash);
        assertTrue(waitFor(() -> rum().contains("app_background") && rum().contains("app_crash_event")));
    }

    @Test
    public void aCrashFileIsReportedOnce() throws Exception {
        // A crash file is placed in the crash folder under files before install, which reads it
        // and reports its stack_info.
        File dir = new File(controller.get().getFilesDir(), "crash");
        dir.mkdirs();
        File crash = new File(dir, "crash_reoprt_1700000000000.log");
        try (FileOutputStream out = new FileOutputStream(crash)) {
            out.write("{\"stack_info\":\"java.lang.IllegalStateException: boom\",\"crash_ts\":1700000000000}".getBytes("UTF-8"));
        }
        install();

        assertTrue(waitFor(() -> rum().contains("app_crash_event")));
        JSONObject event = new JSONObject(ObterexLogServer.lastEvent("rum", "app_crash_event"));
        assertEquals("java.lang.IllegalStateException: boom", event.getJSONObject("properties").getString("stack_info"));
        // The file is deleted after it is reported, so a later install cannot send it again.
        assertFalse(crash.exists());
    }
}
