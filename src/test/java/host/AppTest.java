package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.NativeBridge;
import app.realtime.RealtimeEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Backend;
import server.LocalServer;

/**
 * The app behind the launch gate (ShadowStartCheck) with the local server up, and the page's side:
 * what the page does (page, call) and what the app sent it (sent). The job tests and the page
 * driver share it.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public abstract class AppTest {
    protected Backend backend;
    /** The launcher's activity; after a recreate, controller.get() is the new one. */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    protected WebView webView;
    protected NativeBridge bridge;
    /** Everything the app sent the page so far ("load URL", "js SCRIPT"), oldest first. */
    protected final List<String> sent = new ArrayList<>();
    /** What the app started of the system's apps (pickers, the camera, the permission controller), oldest first. */
    protected final List<Intent> systemStarted = new ArrayList<>();
    /** The access token of the last signIn, as the page holds it. */
    protected String accessToken;

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        backend = LocalServer.get().backend;
        RecordingWebView.drain();
    }

    @After
    public void stopServer() {
        // The app's statics (the foreground flag, the engine) outlive a test: it ends with the app closed.
        AppHost.close();
        // The engine is a process-wide singleton holding this test's Application: the next test
        // is a new process.
        RealtimeEngine engine = RealtimeEngine.instance;
        if (engine != null) {
            engine.stop();
            RealtimeEngine.instance = null;
        }
        LocalServer.stop();
    }

    /** Starts the app from its launcher intent. */
    protected void startApp() throws Exception {
        controller = AppHost.start();
        activity = controller.get();
        findPage();
    }

    /** The WebView and its NativeBridge in the launcher's activity as it is now. */
    protected void findPage() {
        activity = controller.get();
        webView = activity.getWindow() == null ? null : AppHost.findWebView(activity.getWindow().getDecorView());
        bridge = webView == null ? null : (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    /** The page goes to url and reports it, as the WebView and the page's router do; false if the app kept it. */
    protected boolean page(String url) throws Exception {
        findPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client.shouldOverrideUrlLoading(webView, AppHost.request(url, true, null))) {
            return false;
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
        return true;
    }

    /** NativeBridge.call from a bridge thread, as the page calls it; the reply. */
    protected JSONObject call(String module, String method, JSONObject params) throws Exception {
        String payload = new JSONObject().put("module", module).put("method", method).put("params", params).toString();
        return new JSONObject(AppHost.onBridgeThread(() -> bridge.call(payload)));
    }

    /** A call that answers pending, and the result the app later dispatches to the page. */
    protected JSONObject callAndAwait(String module, String method, JSONObject params) throws Exception {
        return awaitDispatch(requestId(call(module, method, params)), 60_000);
    }

    protected static String requestId(JSONObject reply) throws Exception {
        if (!reply.optBoolean("ok") || !reply.getJSONObject("data").optBoolean("pending")) {
            throw new AssertionError("not a pending reply: " + reply);
        }
        return reply.getJSONObject("data").getString("requestId");
    }

    /** The result the app dispatched to the page for requestId, waiting up to timeoutMs. */
    protected JSONObject awaitDispatch(String requestId, long timeoutMs) throws Exception {
        String marker = "window.__nativeBridgeDispatch(";
        for (long waited = 0; ; waited += 20) {
            collect();
            for (String line : sent) {
                int at = line.indexOf(marker);
                if (at >= 0) {
                    JSONObject dispatched = new JSONObject(line.substring(at + marker.length(), line.lastIndexOf(");")));
                    if (requestId.equals(dispatched.optString("requestId"))) {
                        return dispatched.getJSONObject("result");
                    }
                }
            }
            if (waited >= timeoutMs) {
                throw new AssertionError("no result for " + requestId + " after " + timeoutMs + " ms; sent: " + sent);
            }
            idle(20);
        }
    }

    /** Adds what the app sent the page since the last call to sent; the new lines. */
    protected List<String> collect() {
        List<String> lines = RecordingWebView.drain();
        sent.addAll(lines);
        return lines;
    }

    /** Real time for the background threads and the main looper's clock advance together; the activity manager settles. */
    protected void idle(long ms) throws Exception {
        for (long done = 0; done < ms; done += 20) {
            long slice = Math.min(20, ms - done);
            Thread.sleep(slice);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(slice));
        }
        systemStarted.addAll(AppHost.settle());
        collect();
    }

    /** Runs the app until something it sent the page matches, or fails after timeoutMs. */
    protected String awaitSent(Predicate<String> match, long timeoutMs) throws Exception {
        for (long waited = 0; waited <= timeoutMs; waited += 20) {
            collect();
            for (String line : sent) {
                if (match.test(line)) {
                    return line;
                }
            }
            idle(20);
        }
        throw new AssertionError("nothing matching was sent to the page; sent: " + sent);
    }

    protected void await(BooleanSupplier condition, long timeoutMs, String what) throws Exception {
        for (long waited = 0; waited <= timeoutMs; waited += 20) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; sent: " + sent);
    }

    /** Signs user in on the server and hands the session to the app, as the login page does; the result. */
    protected JSONObject signIn(String user) throws Exception {
        JSONObject issued = backend.login(user);
        accessToken = issued.getString("access_token");
        JSONObject params = new JSONObject().put("refreshToken", issued.getString("refresh_token"))
                .put("accessToken", issued.getString("access_token"))
                .put("accessExpiresAt", issued.getString("access_expires_at"));
        return callAndAwait("auth", "setSession", params);
    }
}
