package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** A page that never finishes loading, or a lost renderer, recreates the screen on the same page. */
public class WebViewHealthTest extends ShellTestBase {
    private static final String CHAT = "https://webapp.example/app/chats/42";

    @Test
    public void pageLoadTimeoutRecreatesOnTheSamePage() throws Exception {
        page(CHAT);
        // The next navigation starts and never finishes.
        client().onPageStarted(webView, CHAT + "/call", null);
        client().doUpdateVisitedHistory(webView, CHAT + "/call", false);
        idleFor(29000);
        assertEquals(null, activity.getIntent().getStringExtra("webview_recovery_cause"));
        idleFor(1500);

        Intent intent = activity.getIntent();
        assertEquals("page_load_timeout", intent.getStringExtra("webview_recovery_cause"));
        assertEquals(CHAT + "/call", intent.getStringExtra("webview_recovery_url"));
        assertRecreatedAt(CHAT + "/call");
    }

    @Test
    public void unansweredProbeRecreatesOnTheSamePage() throws Exception {
        page(CHAT);
        // Every 8 s the app asks the page's JavaScript a trivial question; an answer keeps it going.
        idleFor(8100);
        assertEquals("void 0", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idleFor(8100);
        assertEquals(null, activity.getIntent().getStringExtra("webview_recovery_cause"));
        assertEquals("void 0", shadowOf(webView).getLastEvaluatedJavascript());
        // This one goes unanswered for 4 s.
        idleFor(4100);
        assertEquals("probe_timeout", activity.getIntent().getStringExtra("webview_recovery_cause"));
        assertRecreatedAt(CHAT);
    }

    @Test
    public void navigationDuringAnUnansweredProbeProbesTheNewPage() throws Exception {
        page(CHAT);
        idleFor(8100);
        assertTrue(sent.contains("js void 0"));
        sent.clear();
        // The probe is still unanswered when the next page loads; the new page gets its own probe.
        page(CHAT + "/call");
        idleFor(8100);
        assertTrue(sent.contains("js void 0"));
    }

    @Test
    public void rendererGoneRecreatesOnTheSamePage() throws Exception {
        page(CHAT);
        assertTrue(client().onRenderProcessGone(webView, null));
        idle(100);
        assertEquals("renderer_gone", activity.getIntent().getStringExtra("webview_recovery_cause"));
        assertRecreatedAt(CHAT);
    }

    /** The screen was recreated (with the intent the app set) and its new WebView loaded url. */
    private void assertRecreatedAt(String url) throws Exception {
        Activity old = activity;
        idle(100);
        findPage();
        assertNotSame(old, activity);
        assertEquals(url, webView.getUrl());
    }
}
