/*
 * Puts the static state of ObterexSdk, its modules and helpers back the way a newly started
 * process has it, and gives the tests ways to wait for Unity messages. reset() has to run at the
 * start of each test, before an activity is built and the SDK installed. It starts StandinServers,
 * writes private statics through reflection with get and set, and empties UnityPlayer.messages.
 * waitFor and await idle the main looper and sleep 20 ms between checks for up to 15 s, so work on
 * other threads can post its results. await removes the message it returns, sent only looks, and
 * json cuts the payload out of the parentheses.
 */
package com.obterex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.unity3d.player.UnityPlayer;


import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandinServers;

/**
 * Test support: the Obterex part keeps its state in statics, which outlive a test in the same
 * Robolectric sandbox; this puts them back as a freshly started app has them.
 */
public final class ObterexTestState {

    private ObterexTestState() {
    }

    public static void reset() throws Exception {
        StandinServers.start();
        set(ObterexSdk.class, "sdkInstalled", false);
        set(ObterexSdk.class, "sdkProInstalled", false);
        set(ObterexSdk.class, "preConfig", null);
        ((Map<?, ?>) get(ObterexSdk.class, "enabledModules")).clear();
        ((Map<?, ?>) get(ObterexSdk.class, "pendingModules")).clear();
        ((com.obterex.sdk.internal.JobQueue) get(ObterexSdk.class, "jobQueue")).clear();
        ObterexSdk.gameLanguageCode = null;
        // Each module is a singleton reached through getInstance(). Its moduleInitialized flag is
        // cleared so every module reads as not yet initialised.
        for (String module : new String[]{"bi.ObterexBi", "rum.ObterexRum", "social.ObterexSocial", "account.ObterexAccount",
                "marketing.ObterexMarketing", "payment.ObterexPayment", "caffeine.ObterexCaffeine"}) {
            ((BaseModule) Class.forName("com.obterex.sdk." + module).getMethod("getInstance").invoke(null)).moduleInitialized = false;
        }
        // No BI session is started, offline mode is off and there is no session id.
        ObterexBi.setIsSessionStarted(false);
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.clearSessionId();
        set(RuntimeConstantsUtils.class, "configEndpoint", "http${s}://config${env}.gamevendor.example/api/config");
        set(RuntimeConstantsUtils.class, "configEndpointBackup", "");
        set(RuntimeConstantsUtils.class, "environment", "production");
        // Together with the endpoint values just written, this turns the backup endpoint off.
        RuntimeConstantsUtils.setUseBackup(false);
        // Network is reported available. The cached request queue, network receiver and database
        // objects are set to null, as before their first use.
        SystemUtil.isNetWorkAvailable = true;
        set(NetworkUtils.class, "requestQueue", null);
        set(NetworkChangeReceiver.class, "receiver", null);
        set(ObterexDBInstance.class, "INSTANCE", null);
        set(ObterexDBInstance.class, "mDBHelper", null);
        // Locked because await and sent read the list under the same lock.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Runs the main looper until the condition holds (background work included), 15 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because idle() only runs tasks already due and does not
        // move the looper clock. The sleep gives other threads time to finish. A timeout returns
        // false rather than throwing.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper until a message starting with {@code prefix} comes, and takes it. */
    public static String await(String prefix) throws InterruptedException {
        // Unlike take() in UnityBridgeTest, this returns the whole message, prefix included.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith(prefix)) {
                        UnityPlayer.messages.remove(message);
                        return message;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + UnityPlayer.messages);
    }

    /** The JSON a message "gameObject.method(json)" carries. */
    public static JSONObject json(String message) throws Exception {
        // For "Acc.OnAccountLoginSuccess({...})" this keeps the text from after the first '(' to
        // before the last character. A payload that is not a JSON object, such as the bare fpid of
        // OnAccountResetPasswordSuccess, fails to parse.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    /** Whether Unity got a message that starts with "gameObject.method(". */
    public static boolean sent(String prefix) {
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get and set reach a static field by name, private or not. null is passed as the instance
     * because the field is static.
     */
    private static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
