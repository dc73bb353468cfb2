package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J10: the privacy module on the login page: status, accept (stored, follow-up run), decline (app closes). */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class PrivacyConsentTest {
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void acceptStoresPolicyVersion() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app-login");
        JSONObject before = host.call("privacy", "getStatus", "{}").getJSONObject("data");
        assertFalse(before.getBoolean("accepted"));
        assertTrue(before.isNull("acceptedVersion"));
        assertEquals("2026-08-13", before.getString("policyVersion"));

        JSONObject accepted = host.call("privacy", "accept", "{}");
        assertTrue(accepted.toString(), accepted.getBoolean("ok"));
        assertEquals("2026-08-13", host.activity.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
                .getString("accepted_policy_version", null));
        JSONObject after = host.call("privacy", "getStatus", "{}").getJSONObject("data");
        assertTrue(after.getBoolean("accepted"));
        assertEquals("2026-08-13", after.getString("acceptedVersion"));
        assertFalse(host.activity.isFinishing());
        // The consent follow-up ends with the update check.
        for (int i = 0; i < 2000 && LocalServer.get().backend.received("downloads.example", "/ota/update.json").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, LocalServer.get().backend.received("downloads.example", "/ota/update.json").size());
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app-login");
        assertTrue(host.call("privacy", "decline", "{}").getBoolean("ok"));
        assertTrue(host.activity.isFinishing());
        assertFalse(host.activity.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).contains("accepted_policy_version"));
    }
}
