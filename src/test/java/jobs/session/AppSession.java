package jobs.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.NativeBridge;
import app.realtime.RealtimeEngine;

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

import server.Backend;
import server.LocalServer;

/** The app started behind the gate against the local server; the page's steps as the page takes them. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public abstract class AppSession {
    protected Backend backend;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    protected WebView webView;
    protected NativeBridge bridge;
    /** Everything the app sent the page so far ("load URL", "js SCRIPT"). */
    protected final List<String> sent = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        LocalServer.start();
        backend = LocalServer.get().backend;
        RecordingWebView.drain();
        controller = AppHost.start();
        activity = controller.get();
        webView = AppHost.findWebView(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @After
    public void stopServer() {
        // The engine is a process-wide singleton holding this test's Application: the next test
        // is a new process.
        RealtimeEngine engine = RealtimeEngine.instance;
        if (engine != null) {
            engine.stop();
            RealtimeEngine.instance = null;
        }
        LocalServer.stop();
    }

    /** The page goes to url and reports it, as PageDriver's "page" step. */
    protected void page(String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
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

    /** NativeBridge.call from a bridge thread; the reply JSON. */
    protected JSONObject call(String module, String method, JSONObject params) throws Exception {
        String payload = new JSONObject().put("module", module).put("method", method).put("params", params).toString();
        return new JSONObject((String) AppHost.onBridgeThread(() -> bridge.call(payload)));
    }

    /** A pending call's result, as the app dispatches it into the page. */
    protected JSONObject callAndAwait(String module, String method, JSONObject params) throws Exception {
        JSONObject reply = call(module, method, params);
        if (!reply.optBoolean("ok") || !reply.getJSONObject("data").optBoolean("pending")) {
            throw new AssertionError("not a pending reply: " + reply);
        }
        return awaitDispatch(reply.getJSONObject("data").getString("requestId"), 60_000);
    }

    protected JSONObject awaitDispatch(String requestId, long timeoutMs) throws Exception {
        String marker = "window.__nativeBridgeDispatch(";
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            drain();
            for (String line : sent) {
                int at = line.indexOf(marker);
                if (at >= 0) {
                    String json = line.substring(at + marker.length(), line.lastIndexOf(");"));
                    JSONObject dispatched = new JSONObject(json);
                    if (requestId.equals(dispatched.optString("requestId"))) {
                        return dispatched.getJSONObject("result");
                    }
                }
            }
            idle(20);
        }
        throw new AssertionError("no result for " + requestId + "; sent: " + sent);
    }

    protected List<String> drain() {
        sent.addAll(RecordingWebView.drain());
        return sent;
    }

    /** Real time for background threads and the main looper's clock advance together. */
    protected static void idle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(Math.min(10, ms - done));
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(10, ms - done)));
        }
    }


    /** Signs userId in on the server and hands the session to the app, as the login page does. */
    protected JSONObject signIn(String userId) throws Exception {
        JSONObject issued = backend.login(userId);
        JSONObject params = new JSONObject().put("refreshToken", issued.getString("refresh_token"))
                .put("accessToken", issued.getString("access_token"))
                .put("accessExpiresAt", issued.getString("access_expires_at"));
        return callAndAwait("auth", "setSession", params);
    }
}
