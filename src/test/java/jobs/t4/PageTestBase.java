package jobs.t4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.NativeBridge;

import host.AppHost;
import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.LocalServer;

/** The app started from its launcher behind the gate, the local server up, and the page's side of the bridge. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, AnsweringWebView.class})
public abstract class PageTestBase {
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    protected WebView webView;
    protected NativeBridge bridge;
    /** Every script the app sent the page, oldest first. */
    protected final List<String> sent = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        LocalServer.start();
        RecordingWebView.drain();
        controller = AppHost.start();
        activity = controller.get();
        webView = AppHost.findWebView(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    protected static server.Backend backend() {
        return LocalServer.get().backend;
    }

    /** The page goes to url and reports it, as PageDriver's "page" step. */
    protected void page(String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client.shouldOverrideUrlLoading(webView, AppHost.request(url, true, null))) {
            throw new AssertionError("the app kept the WebView from " + url);
        }
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        AppHost.onBridgeThread(() -> {
            bridge.reportUrl(url);
            return null;
        });
    }

    /** NativeBridge.call from a bridge thread; the reply as JSON. */
    protected JSONObject call(String module, String method, JSONObject params) throws Exception {
        String payload = new JSONObject().put("module", module).put("method", method).put("params", params).toString();
        return new JSONObject(AppHost.onBridgeThread(() -> bridge.call(payload)));
    }

    /** The result the app dispatched to the page for requestId, waiting up to maxMs (looper and real time). */
    protected JSONObject awaitResult(String requestId, long maxMs) throws Exception {
        String marker = "window.__nativeBridgeDispatch(";
        for (long waited = 0; ; waited += 20) {
            collect();
            for (String line : sent) {
                int at = line.indexOf(marker);
                if (at >= 0) {
                    String json = line.substring(at + marker.length(), line.lastIndexOf(");"));
                    JSONObject body = new JSONObject(json);
                    if (requestId.equals(body.optString("requestId"))) {
                        return body.getJSONObject("result");
                    }
                }
            }
            if (waited >= maxMs) {
                throw new AssertionError("no result for " + requestId + " after " + maxMs + " ms; sent: " + sent);
            }
            idleFor(20);
        }
    }

    protected void collect() {
        sent.addAll(RecordingWebView.drain());
    }

    /** Main looper clock and real time advance together. */
    protected static void idleFor(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 20) {
            long slice = Math.min(20, ms - done);
            Thread.sleep(slice);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(slice));
        }
        ShadowLooper.idleMainLooper();
    }


    protected static String requestId(JSONObject reply) throws Exception {
        if (!reply.optBoolean("ok") || !reply.getJSONObject("data").optBoolean("pending")) {
            throw new AssertionError("not a pending reply: " + reply);
        }
        return reply.getJSONObject("data").getString("requestId");
    }

}
