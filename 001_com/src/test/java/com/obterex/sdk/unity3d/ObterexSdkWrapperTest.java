/*
 * Tests ObterexSdkWrapper installation in five cases: from the config server, with a wrong game
 * key, offline from a pre-config string, with an unreadable pre-config, and through a backup
 * config endpoint when the configured host is down. setUp resets test state and builds a fresh
 * MainActivity before every test. Results come from Unity messages on the Sdk object, except in
 * the backup test, which calls ObterexSdk.install directly with a listener.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.ObterexTestState.sent;
import static com.obterex.sdk.ObterexTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.ObterexTestState;
import com.zalnerix.matchville.MainActivity;
import com.zalnerix.matchville.host.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.ObterexConfigServer;

/** Install from the config server, offline from a pre-config, the backup endpoint, the language. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkWrapperTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ObterexTestState.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObterexSdkWrapper.setGameObject("Sdk");
    }

    @Test
    public void installsFromTheConfigServerAndSetsTheLanguage() throws Exception {
        ObterexSdkWrapper.install(activity, "g1", "g1-secret-key", "sandbox");

        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        assertTrue(ObterexSdkWrapper.isSdkInstalled());
        // g1's config turns on bi and rum but not helpshift.
        assertTrue(ObterexSdk.isModuleEnabled("bi") && ObterexSdk.isModuleEnabled("rum"));
        assertFalse(ObterexSdk.isModuleEnabled("helpshift"));
        // setGameLanguage(2) must set the code en and switch the activity's resource locale to it.
        ObterexSdkWrapper.setGameLanguage(2);
        assertEquals("en", ObterexSdk.gameLanguageCode);
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void aWrongGameKeyIsRefused() throws Exception {
        // A wrong key gets an install error with the InvalidConfigRequestData code, and the SDK
        // stays uninstalled.
        ObterexSdkWrapper.install(activity, "g1", "not-the-key", "sandbox");

        // Matched by prefix up to the code, so the rest of the error JSON is not checked.
        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallError({\"errorCode\":"
                + ObterexError.InvalidConfigRequestData.getIntValue())));
        assertFalse(ObterexSdkWrapper.isSdkInstalled());
    }

    @Test
    public void installsOfflineFromThePreConfig() throws Exception {
        Network.off();
        ObterexSdkWrapper.installOffLineModule(activity, "g1", "g1-secret-key", "sandbox", ObterexConfigServer.preConfig("g1"));

        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallSuccess(")));
        // An offline install is checked through isSdkProInstalled.
        assertTrue(ObterexSdk.isSdkProInstalled());
    }

    @Test
    public void anUnreadablePreConfigIsAnInstallError() throws Exception {
        Network.off();
        // Text that is not a config fails to parse, giving the FailedToParseConfig code and no
        // install.
        ObterexSdkWrapper.installOffLineModule(activity, "g1", "g1-secret-key", "sandbox", "not a config");

        assertTrue(waitFor(() -> sent("Sdk.OnObterexSdkInstallError({\"errorCode\":"
                + ObterexError.FailedToParseConfig.getIntValue())));
        assertFalse(ObterexSdk.isSdkProInstalled());
    }

    @Test
    public void theBackupEndpointServesWhenTheMainHostIsDown() throws Exception {
        // An empty backup endpoint must throw IllegalArgumentException; reaching the next line
        // fails the test.
        try {
            ObterexSdkWrapper.setConfigEndPointBackUp("");
            throw new AssertionError("an empty backup endpoint was taken");
        } catch (IllegalArgumentException expected) {
        }
        // The backup is set before install, and the main endpoint names an unreachable host, so
        // the config can only come from the backup.
        ObterexSdkWrapper.setConfigEndPointBackUp("http://config-backup.gamevendor.example");
        ObterexSettings settings = new ObterexSettings.Build().setEnviroment(ObterexSettings.EnviromentType.Sandbox)
                .setConfigEndPoint("http://config-down.gamevendor.example/api/config").builder();
        // A one-element array lets the anonymous listener set a flag that the test thread polls.
        final boolean[] installed = {false};
        ObterexSdk.install(activity, "g1", "g1-secret-key", settings, new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                installed[0] = true;
            }

            // Errors are ignored here; a failed install shows up as the wait below timing out.
            @Override
            public void onError(ObterexError error) {
            }
        });

        assertTrue(waitFor(() -> installed[0]));
        // The last host asked must be the backup host, showing the fallback served the config.
        List<String> hosts = ObterexConfigServer.hostsAsked();
        assertEquals("config-backup.gamevendor.example", hosts.get(hosts.size() - 1));
    }
}
