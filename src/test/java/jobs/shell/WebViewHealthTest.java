package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import host.AppHost;

import org.robolectric.Robolectric;

import org.junit.Test;

/** J04: a page that never finishes loading, or a lost renderer, recreates the screen on the same page. */
public class WebViewHealthTest extends ShellTestBase {
    private static final String CHAT = "https://webapp.example/app/chats/42";

    @Test
    public void pageLoadTimeoutRecreatesOnTheSamePage() {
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
    public void unansweredProbeRecreatesOnTheSamePage() {
        page(CHAT);
        sent();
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
    public void navigationDuringAnUnansweredProbeProbesTheNewPage() {
        page(CHAT);
        idleFor(8100);
        assertTrue(sent().contains("js void 0"));
        // The probe is still unanswered when the next page loads; the new page gets its own probe.
        page(CHAT + "/call");
        idleFor(8100);
        assertTrue(sent().contains("js void 0"));
    }

    @Test
    public void rendererGoneRecreatesOnTheSamePage() {
        page(CHAT);
        assertTrue(client().onRenderProcessGone(webView, null));
        idleFor(100);
        assertEquals("renderer_gone", activity.getIntent().getStringExtra("webview_recovery_cause"));
        assertRecreatedAt(CHAT);
    }

    /**
     * Android relaunches a recreated activity with the intent it last set (setIntent); Robolectric's
     * recreate reuses the launch intent, so the relaunch is made here from the activity's intent.
     */
    private void assertRecreatedAt(String url) {
        idleFor(100);
        Activity relaunched = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup().get();
        idleFor(100);
        WebView view = AppHost.findWebView(relaunched.getWindow().getDecorView());
        assertEquals(url, view.getUrl());
    }
}
