package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static jobs.bridge.BridgeHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J11: the bridge's own methods, call's origin check, route policy, rate limits, dispatch and error JSON. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class BridgeShellTest {
    @Test
    public void shellAnswersAllowedPagesOnly() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/chats");
        assertTrue(AppHost.onBridgeThread(host.bridge::available));
        assertEquals("android", AppHost.onBridgeThread(host.bridge::platform));
        assertEquals("0.6.1", AppHost.onBridgeThread(host.bridge::version));
        JSONObject ok = host.call("notifications", "available", "{}");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        // A system-bar change makes the app sample the page's bar colours.
        RecordingWebView.drain();
        AppHost.onBridgeThread(() -> {
            host.bridge.reportSystemBarsChanged();
            return null;
        });
        assertTrue(RecordingWebView.drain().stream().anyMatch(line -> line.startsWith("js ") && line.contains("statusBarColor")));

        // A page the origin policy refuses gets nothing.
        host.webView.loadUrl("https://elsewhere.test/app/chats");
        assertFalse(AppHost.onBridgeThread(host.bridge::available));
        assertEquals("", AppHost.onBridgeThread(host.bridge::platform));
        assertEquals("", AppHost.onBridgeThread(host.bridge::version));
        AppHost.onBridgeThread(() -> {
            host.bridge.reportSystemBarsChanged();
            return null;
        });
        assertTrue(RecordingWebView.drain().stream().noneMatch(line -> line.contains("statusBarColor")));
        JSONObject denied = host.call("notifications", "available", "{}");
        assertEquals("PERMISSION_DENIED", code(denied));
        assertEquals("Origin is not allowlisted", denied.getJSONObject("error").getString("message"));
    }

    @Test
    public void routePolicyDispatchAndErrors() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me");
        // storage and appIcon belong to /app/me; call and voice to /app/chats only.
        assertTrue(host.call("appIcon", "getState", "{}").getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", code(host.call("call", "getCapabilities", "{}")));
        assertEquals("PERMISSION_DENIED", code(host.call("nosuch", "x", "{}")));
        assertEquals("PERMISSION_DENIED", code(new JSONObject(AppHost.onBridgeThread(() -> host.bridge.call("not json")))));
        // sound.playOnce is open on /app only for the message sound.
        assertEquals("PERMISSION_DENIED", code(host.call("sound", "playOnce", "{\"id\":\"ringtone\"}")));
        host.goTo(APP + "/app/chats");
        assertEquals("PERMISSION_DENIED", code(host.call("notifications", "nosuch", "{}")));
        assertTrue(host.call("chatInputPrefs", "getPrefs", "{}").getBoolean("ok"));
        // A handler failing on its params answers IO_ERROR JSON rather than throwing across the bridge.
        JSONObject failed = host.call("chatInputPrefs", "setPrefs", "{\"pushToTalk\":\"maybe\"}");
        assertEquals("IO_ERROR", code(failed));
        assertEquals("Invalid JSON payload", failed.getJSONObject("error").getString("message"));

        // The reported route decides the policy: back on /app/me, chat capabilities are refused.
        host.goTo(APP + "/app/me");
        assertEquals("PERMISSION_DENIED", code(host.call("chatInputPrefs", "getPrefs", "{}")));
    }

    @Test
    public void globalAndPerMethodRateLimits() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me");
        // media.uploadToPresign: at most 20 in 10 s, whatever each call answers.
        for (int i = 0; i < 20; i++) {
            JSONObject reply = host.call("media", "uploadToPresign", "{}");
            assertFalse(reply.toString(), "RATE_LIMITED".equals(reply.optJSONObject("error") == null ? null : code(reply)));
        }
        assertEquals("RATE_LIMITED", code(host.call("media", "uploadToPresign", "{}")));
        // Other calls still pass, up to 120 in all (the scoped refusal counts: it passed the global limit).
        for (int i = 21; i < 120; i++) {
            JSONObject reply = host.call("appIcon", "getState", "{}");
            assertTrue(i + " " + reply, reply.getBoolean("ok"));
        }
        JSONObject limited = host.call("appIcon", "getState", "{}");
        assertEquals("RATE_LIMITED", code(limited));
        assertEquals("Too many bridge requests", limited.getJSONObject("error").getString("message"));
    }
}
