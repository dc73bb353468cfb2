package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.AppHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.LocalServer;

/** J04: a stuck page is reported as unresponsive, and its recovery on the relaunched screen as recovered. */
public class RecoveryReportTest extends ShellTestBase {
    private static final String CHAT = "https://webapp.example/app/chats/42";

    @Test
    public void pageLoadTimeoutIsReportedThenItsRecovery() throws Exception {
        page(CHAT);
        client().onPageStarted(webView, CHAT, null);
        idleFor(30500);

        // Android relaunches the recreated screen with the intent the app set (see WebViewHealthTest).
        Activity next = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup().get();
        idleFor(100);
        WebView view = AppHost.findWebView(next.getWindow().getDecorView());
        WebViewClient client = shadowOf(view).getWebViewClient();
        shadowOf(view).pushEntryToHistory(CHAT);
        client.onPageStarted(view, CHAT, null);
        client.doUpdateVisitedHistory(view, CHAT, false);
        client.onPageFinished(view, CHAT);
        idleFor(100);
        assertTrue("the relaunched screen probes the recovered page", ScriptWebView.answerProbes() > 0);
        idleFor(100);

        JSONObject unresponsive = awaitEvent("webview_unresponsive");
        assertEquals("page_load_timeout", unresponsive.getJSONObject("properties").getString("reason"));
        assertEquals(30000, unresponsive.getJSONObject("properties").getLong("gap_ms"));
        JSONObject recovered = awaitEvent("webview_recovered");
        assertEquals("page_load_timeout", recovered.getJSONObject("properties").getString("reason"));
        assertEquals("/app/chats/42", recovered.getJSONObject("properties").getString("last_url"));
    }

    private static JSONObject awaitEvent(String name) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<JSONObject> events = LocalServer.get().backend.telemetry();
            for (JSONObject event : events) {
                if (name.equals(event.optString("event"))) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " telemetry reached the server: " + LocalServer.get().backend.telemetry());
    }
}
