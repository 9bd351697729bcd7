/*
 * Checks that the Obterex Unity wrapper feeds events into the Adjust SDK and reports attribution
 * back to Unity, all under Robolectric. setUp builds MainActivity and clears Adjust's process-wide
 * default instance. It then swaps Adjust's package handler for a dynamic proxy that records each
 * queued ActivityPackage in packages instead of sending it. Next it installs the SDK, waits for
 * the Unity install-success message and logs in u1. The test reads the recorded event package,
 * then reaches the attribution listener through reflection and fires it by hand.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.ObterexTestState;
import com.unity3d.player.UnityPlayer;
import com.zalnerix.matchville.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Events handed to Adjust (the real SDK) with their callback parameters; attribution back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class ObterexAdjustWrapperTest {

    /**
     * The proxy can add to this list while the test thread polls and streams over it, so a
     * copy-on-write list keeps those reads consistent.
     */
    private final List<ActivityPackage> packages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Adjust is one per process: the game's own start set it up first; the Obterex config takes it here.
        Field instance = Adjust.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // The field is static, so the set target is null; the next default-instance lookup then
        // builds a new instance for the install to configure.
        instance.set(null, null);
        // Adjust's own test hook: its package queue, recording what Adjust would send.
        AdjustFactory.setPackageHandler((IPackageHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPackageHandler.class}, (proxy, method, args) -> {
                    // Every other IPackageHandler call falls through to return null; a method here
                    // with a primitive return type would make the proxy throw, since null cannot
                    // be unboxed.
                    if (method.getName().equals("addPackage")) {
                        packages.add((ActivityPackage) args[0]);
                    }
                    return null;
                }));
        ObterexSdkWrapper.setGameObject("Sdk");
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");
        // The install reports asynchronously, and the boolean from waitFor is asserted, so a wait
        // that never sees the message fails the setup.
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        // The id logged in here is what the attribution message later carries as fpid.
        ObterexSdkWrapper.logUserLogin("u1");
    }

    @Test
    public void tracksEventsAndReportsAttribution() throws Exception {
        // Callback parameters go in as JSON text and come back in the package under
        // callback_params, again as JSON text, so k must read back as v.
        ObterexAdjustWrapper.adjustTrackEvent("abc123", "{\"k\":\"v\"}");
        // The package can be queued after the call returns, so the test polls for the one whose
        // event_token matches before reading it.
        assertTrue(waitFor(() -> packages.stream().anyMatch(p -> "abc123".equals(p.getParameters().get("event_token")))));
        ActivityPackage event = packages.stream().filter(p -> "abc123".equals(p.getParameters().get("event_token")))
                .findFirst().get();
        assertEquals("v", new JSONObject(event.getParameters().get("callback_params")).getString("k"));

        // The listener sits behind private fields of Adjust's instance and config; a rename of
        // either field makes this reflection throw NoSuchFieldException.
        Field handlerField = Adjust.getDefaultInstance().getClass().getDeclaredField("activityHandler");
        handlerField.setAccessible(true);
        AdjustConfig config = ((IActivityHandler) handlerField.get(Adjust.getDefaultInstance())).getAdjustConfig();
        Field listenerField = AdjustConfig.class.getDeclaredField("onAttributionChangedListener");
        listenerField.setAccessible(true);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.clickLabel = "spring";
        ((OnAttributionChangedListener) listenerField.get(config)).onAttributionChanged(attribution);
        // The last Unity message is taken, so the listener must have sent it before returning; its
        // payload is the text between the first '(' and the final character.
        String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(message.startsWith("Sdk.OnObterexSdkReceiveMarketingMessage("));
        JSONObject marketing = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        // Three fields are joined with slashes: channel adjust, the click label spring set above,
        // and the fpid u1 from setUp.
        assertEquals("adjust/spring/u1", marketing.getString("channel") + "/" + marketing.getString("label")
                + "/" + marketing.getString("fpid"));
    }
}
