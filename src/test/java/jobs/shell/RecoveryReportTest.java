/*
 * Lets a page load hang past the watchdog's limit, then loads the same chat on the recreated
 * screen and expects webview_unresponsive and webview_recovered telemetry at the backend.
 */
package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.RecordingWebView;

import org.json.JSONObject;
import org.junit.Test;

/** A stuck page is reported as unresponsive, and its recovery on the relaunched screen as recovered. */
public class RecoveryReportTest extends ShellTestBase {
    private static final String CHAT = "https://webapp.example/app/chats/42";

    @Test
    public void pageLoadTimeoutIsReportedThenItsRecovery() throws Exception {
        page(CHAT);
        client().onPageStarted(webView, CHAT, null);
        // The page starts but never finishes, and the main looper clock moves on 30.5 s, past the
        // 30 000 ms reported as gap_ms.
        idleFor(30500);

        // The recreated screen (controller.get()) loads the page again.
        idle(100);
        page(CHAT);
        idle(100);
        // A positive answer count shows the recreated screen probed the page before recovery was
        // reported.
        assertTrue("the relaunched screen probes the recovered page", RecordingWebView.answer(RecordingWebView.PROBE, "null") > 0);
        idle(100);

        JSONObject unresponsive = awaitEvent("webview_unresponsive");
        assertEquals("page_load_timeout", unresponsive.getJSONObject("properties").getString("reason"));
        assertEquals(30000, unresponsive.getJSONObject("properties").getLong("gap_ms"));
        JSONObject recovered = awaitEvent("webview_recovered");
        assertEquals("page_load_timeout", recovered.getJSONObject("properties").getString("reason"));
        // last_url carries only the path, not the host.
        assertEquals("/app/chats/42", recovered.getJSONObject("properties").getString("last_url"));
    }

    /**
     * Telemetry reaches the server on another thread, so the method polls 200 times, 50 ms apart,
     * for about ten seconds, and returns the first event with that name.
     */
    private JSONObject awaitEvent(String name) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (JSONObject event : backend.telemetry()) {
                if (name.equals(event.optString("event"))) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " telemetry reached the server: " + backend.telemetry());
    }
}
