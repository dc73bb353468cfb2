package jobs.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.AppHost;
import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.LocalServer;

/** The app started from its launcher intent behind the gate; the page's steps as the WebView takes them. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, ScriptWebView.class})
public abstract class ShellTestBase {
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    protected WebView webView;

    @Before
    public void startApp() throws Exception {
        // The backends the app reaches from its start (telemetry, push sync) answer from the local server.
        LocalServer.start();
        RecordingWebView.drain();
        ScriptWebView.answerProbes();
        controller = AppHost.start();
        activity = controller.get();
        webView = AppHost.findWebView(activity.getWindow().getDecorView());
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    protected WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page loads url: history, start, visited, finished, as the WebView reports them. */
    protected void page(String url) {
        WebViewClient client = client();
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** Scripts and loads the app sent the page since the last call. */
    protected static List<String> sent() {
        return RecordingWebView.drain();
    }

    protected static void idleFor(long ms) {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }
}
