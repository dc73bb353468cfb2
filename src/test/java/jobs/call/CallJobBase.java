package jobs.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.NativeBridge;
import host.AppHost;
import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Backend;
import server.LocalServer;

/** The app started behind the gate with the local server up; the page's calls and what the app sent it. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public abstract class CallJobBase {
    protected Backend backend;
    protected Activity activity;
    private ActivityController<? extends Activity> controller;
    protected WebView webView;
    protected final List<String> sent = new ArrayList<>();
    protected final List<String> startedServiceActions = new ArrayList<>();
    protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startIds;

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        backend = LocalServer.get().backend;
        RecordingWebView.drain();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        // The user leaves the app: the activity goes to the background and is destroyed.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        LocalServer.stop();
    }

    /** Starts the app from its launcher intent and brings the page to URL, as the WebView would. */
    protected void startAt(String url) throws Exception {
        controller = AppHost.start();
        activity = controller.get();
        webView = AppHost.findWebView(activity.getWindow().getDecorView());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        if (client.shouldOverrideUrlLoading(webView, request)) {
            throw new AssertionError("the app kept the WebView from " + url);
        }
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        bridge().reportUrl(url);
    }

    protected NativeBridge bridge() {
        return (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    /** NativeBridge.call from a bridge thread while the main looper runs. */
    protected JSONObject call(String module, String method, JSONObject params) throws Exception {
        String payload = new JSONObject().put("module", module).put("method", method).put("params", params).toString();
        FutureTask<String> task = new FutureTask<>(() -> bridge().call(payload));
        new Thread(task, "JavaBridge").start();
        while (!task.isDone()) {
            idle(5);
        }
        return new JSONObject(task.get());
    }

    protected void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        sent.addAll(RecordingWebView.drain());
        runStartedServices();
    }

    /** As the system does, runs the services the app started (one instance per class, kept until stopped). */
    protected void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startIds);
                startedServiceActions.add(intent.getAction());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until something it sent the page matches, or fails after the time given. */
    protected String awaitSent(Predicate<String> match, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited <= timeoutMs; waited += 20) {
            for (String line : sent) {
                if (match.test(line)) {
                    return line;
                }
            }
            idle(20);
        }
        throw new AssertionError("nothing matching was sent to the page; sent: " + sent);
    }

    protected void await(java.util.function.BooleanSupplier condition, long timeoutMs, String what) throws InterruptedException {
        for (long waited = 0; waited <= timeoutMs; waited += 20) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; sent: " + sent);
    }

    /** The JSON argument of the last window.NAME(...) call sent to the page that contains TEXT. */
    protected static JSONObject argumentOf(String line) throws Exception {
        int start = line.indexOf('(', line.indexOf("&&"));
        return new JSONObject(line.substring(start + 1, line.lastIndexOf(')')));
    }
}
