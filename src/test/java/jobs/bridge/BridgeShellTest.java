package jobs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;

/** The bridge's own methods, call's origin check, route policy, rate limits, dispatch and error JSON. */
public class BridgeShellTest extends BridgeHost {
    @Test
    public void shellAnswersAllowedPagesOnly() throws Exception {
        page(APP + "/app/chats");
        assertTrue(AppHost.onBridgeThread(bridge::available));
        assertEquals("android", AppHost.onBridgeThread(bridge::platform));
        assertEquals("0.6.1", AppHost.onBridgeThread(bridge::version));
        JSONObject ok = call("notifications", "available", "{}");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        // A system-bar change makes the app sample the page's bar colours.
        collect();
        AppHost.onBridgeThread(() -> {
            bridge.reportSystemBarsChanged();
            return null;
        });
        assertTrue(collect().stream().anyMatch(line -> line.startsWith("js ") && line.contains("statusBarColor")));

        // A page the origin policy refuses gets nothing.
        webView.loadUrl("https://elsewhere.test/app/chats");
        assertFalse(AppHost.onBridgeThread(bridge::available));
        assertEquals("", AppHost.onBridgeThread(bridge::platform));
        assertEquals("", AppHost.onBridgeThread(bridge::version));
        AppHost.onBridgeThread(() -> {
            bridge.reportSystemBarsChanged();
            return null;
        });
        assertTrue(collect().stream().noneMatch(line -> line.contains("statusBarColor")));
        JSONObject denied = call("notifications", "available", "{}");
        assertEquals("PERMISSION_DENIED", code(denied));
        assertEquals("Origin is not allowlisted", denied.getJSONObject("error").getString("message"));
    }

    @Test
    public void routePolicyDispatchAndErrors() throws Exception {
        page(APP + "/app/me");
        // storage and appIcon belong to /app/me; call and voice to /app/chats only.
        assertTrue(call("appIcon", "getState", "{}").getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", code(call("call", "getCapabilities", "{}")));
        assertEquals("PERMISSION_DENIED", code(call("nosuch", "x", "{}")));
        assertEquals("PERMISSION_DENIED", code(new JSONObject(AppHost.onBridgeThread(() -> bridge.call("not json")))));
        // sound.playOnce is open on /app only for the message sound.
        assertEquals("PERMISSION_DENIED", code(call("sound", "playOnce", "{\"id\":\"ringtone\"}")));
        page(APP + "/app/chats");
        assertEquals("PERMISSION_DENIED", code(call("notifications", "nosuch", "{}")));
        assertTrue(call("chatInputPrefs", "getPrefs", "{}").getBoolean("ok"));
        // A handler failing on its params answers IO_ERROR JSON rather than throwing across the bridge.
        JSONObject failed = call("chatInputPrefs", "setPrefs", "{\"pushToTalk\":\"maybe\"}");
        assertEquals("IO_ERROR", code(failed));
        assertEquals("Invalid JSON payload", failed.getJSONObject("error").getString("message"));

        // The reported route decides the policy: back on /app/me, chat capabilities are refused.
        page(APP + "/app/me");
        assertEquals("PERMISSION_DENIED", code(call("chatInputPrefs", "getPrefs", "{}")));
    }

    @Test
    public void globalAndPerMethodRateLimits() throws Exception {
        page(APP + "/app/me");
        // media.uploadToPresign: at most 20 in 10 s, whatever each call answers.
        for (int i = 0; i < 20; i++) {
            JSONObject reply = call("media", "uploadToPresign", "{}");
            assertFalse(reply.toString(), "RATE_LIMITED".equals(reply.optJSONObject("error") == null ? null : code(reply)));
        }
        assertEquals("RATE_LIMITED", code(call("media", "uploadToPresign", "{}")));
        // Other calls still pass, up to 120 in all (the scoped refusal counts: it passed the global limit).
        for (int i = 21; i < 120; i++) {
            JSONObject reply = call("appIcon", "getState", "{}");
            assertTrue(i + " " + reply, reply.getBoolean("ok"));
        }
        JSONObject limited = call("appIcon", "getState", "{}");
        assertEquals("RATE_LIMITED", code(limited));
        assertEquals("Too many bridge requests", limited.getJSONObject("error").getString("message"));
    }
}
