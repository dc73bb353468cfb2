package app.realtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.auth.AuthSessionCoordinator;
import app.auth.SessionRefresher;
import app.auth.TokenStore;
import app.bridge.EventTracker;
import app.companion.EngineCompanion;
import app.host.HostCallback;
import app.update.Analytics;
import app.webview2.RealtimeServiceTask;

/**
 * Builds the realtime pipeline. A single SseDedupStore is shared by the connection holder, the
 * call factory and the host. Both token clients use the plain HTTP client, and the streaming
 * client goes only to the connection holder and the call factory.
 */
public final class RealtimeEngine {
    public static final EngineCompanion CALL_UTILS = new EngineCompanion();
    public boolean attached;
    public final k2.d_2 engine;
    public final Context context;
    public final RealtimeNotifier2 networkWatcher;
    public final Object lock;
    public static volatile RealtimeEngine instance;
    public final h3.c_2 scope;
    public final k2.d_2 networkHolder;
    public final SseRequestFactory callFactory;
    public final RealtimeHost bridge;
    public final ActiveCallHolder connection;
    public final SseDedupStore storage;
    public boolean started;
    public final SseTokenClient sseClient;
    public final MediaTypeProvider tokenClient;

    public RealtimeEngine(Context context) {
        this.context = context;
        o2.j_2 coroutineContext = x1.d_2.h0(new f3.f1_2(null), f3.c0_2.b);
        // A job is added when the combined context does not carry one.
        this.scope = new h3.c_2(coroutineContext.g(f3.s_2.b) == null ? coroutineContext.f(new f3.t0_2(null)) : coroutineContext);
        SessionRefresher sessionRefresher = Analytics.createSessionRefresher(context, new TokenStore(context));
        this.storage = new SseDedupStore(context);
        k3.v_2 baseBuilder = new k3.v_2();
        baseBuilder.h = false;
        baseBuilder.i = false;
        k3.w_2 httpClient = new k3.w_2(baseBuilder);
        // Streaming client: HTTP/1.1 only, timeout disabled, 30 s interval.
        k3.v_2 builder = new k3.v_2();
        builder.f = true;
        builder.a(x1.d_2.V(k3.x_2.HTTP_1_1));
        builder.h = false;
        builder.i = false;
        builder.y = l3.b_2.b("timeout", 0L, TimeUnit.MILLISECONDS);
        builder.A = l3.b_2.b("interval", 30L, TimeUnit.SECONDS);
        k3.w_2 sseClient = new k3.w_2(builder);
        this.sseClient = new SseTokenClient(sessionRefresher, httpClient);
        this.tokenClient = new MediaTypeProvider(sessionRefresher, httpClient);
        this.connection = new ActiveCallHolder(sseClient, storage);
        this.callFactory = new SseRequestFactory(sseClient, storage);
        this.bridge = new RealtimeHost(storage, new HostCallback(this));
        this.networkWatcher = new RealtimeNotifier2(context);
        this.lock = new Object();
        this.engine = new k2.d_2(new RealtimeServiceTask(this, 7));
        this.networkHolder = new k2.d_2(new RealtimeServiceTask(this, 6));
        RealtimeServiceTask realtimeServiceTask = new RealtimeServiceTask(this, 1);
        // The id is read and incremented while the registry lock is held, so concurrent
        // registrations get distinct keys.
        Object registryLock = AuthSessionCoordinator.LOCK;
        synchronized (registryLock) {
            AuthSessionCoordinator.blockedListeners.put(Long.valueOf(AuthSessionCoordinator.nextSessionId++), realtimeServiceTask);
        }
    }

    /**
     * Order matters: mark attached, point the bridge at the new WebView, reset the sink and
     * dispatcher state, then flush both so that queued events go to the new page. The engine is
     * told last.
     */
    public final void attachWebView(WebView webView) {
        x1.d_2.x(webView, "webView");
        synchronized (this.lock) {
            this.attached = true;
        }
        RealtimeHost realtimeHost = this.bridge;
        realtimeHost.getClass();
        WebViewBridge webViewBridge = realtimeHost.bridge;
        synchronized (webViewBridge.lock) {
            webViewBridge.webViewRef = new WeakReference(webView);
        }
        RealtimeSink sink = realtimeHost.session;
        synchronized (sink.lock) {
            // Bumping readyAtMs makes every AckDispatch scheduled earlier see a mismatched
            // deadlineMs, so it returns without sending.
            sink.readyAtMs++;
            sink.handlerReady = false;
            sink.pageReady = false;
            sink.probeInFlight = false;
            sink.probeQueued = false;
            sink.probeSinceMs = 0L;
            // Probe backoff starts again from 100 ms.
            sink.probeBackoffMs = 100L;
            sink.stateReason = 0;
            sink.flushScheduled = false;
            sink.consecutiveFailures = 0;
            sink.noHandlerCount = 0;
            sink.timeoutCount = 0;
            sink.softFailCount = 0;
            sink.lastHardResetMs = 0L;
            sink.lastPoisonMs = 0L;
            sink.poisonCount = 0;
        }
        sink.flush();
        WebViewEventDispatcher webViewEventDispatcher = realtimeHost.jsInbound;
        synchronized (webViewEventDispatcher.lock) {
            webViewEventDispatcher.ready = false;
            webViewEventDispatcher.retryScheduled = false;
        }
        webViewEventDispatcher.flush();
        getEngine().onWebViewAttached();
        EventTracker.track("realtime_webview_attach", l2.p_2.a);
    }

    /**
     * Mirrors attachWebView, but first requeues the in-flight items of the sink and the dispatcher
     * so they are not lost. The host sequence goes back to 0, and the WebView reference is cleared
     * only after all of that.
     */
    public final void detachWebView() {
        synchronized (this.lock) {
            this.attached = false;
        }
        RealtimeHost realtimeHost = this.bridge;
        RealtimeSink sink = realtimeHost.session;
        synchronized (sink.lock) {
            sink.readyAtMs++;
            PendingEvent inflightEvent = sink.inflight;
            if (inflightEvent != null) {
                // addLast places the requeued event behind any events already waiting, so after
                // reattaching it may arrive later than its original position.
                sink.buffer.addLast(inflightEvent);
                sink.inflight = null;
                sink.inflightSinceMs = 0L;
                sink.inflightSeq++;
            }
            sink.handlerReady = false;
            sink.pageReady = false;
            sink.probeInFlight = false;
            sink.probeQueued = false;
            sink.probeSinceMs = 0L;
            sink.probeBackoffMs = 100L;
            sink.stateReason = 0;
            sink.flushScheduled = false;
            sink.consecutiveFailures = 0;
            sink.noHandlerCount = 0;
            sink.timeoutCount = 0;
            sink.softFailCount = 0;
            sink.lastHardResetMs = 0L;
            sink.lastPoisonMs = 0L;
            sink.poisonCount = 0;
        }
        WebViewEventDispatcher webViewEventDispatcher = realtimeHost.jsInbound;
        synchronized (webViewEventDispatcher.lock) {
            NotificationPendingEvent notificationPendingEvent = webViewEventDispatcher.inFlight;
            if (notificationPendingEvent != null) {
                webViewEventDispatcher.buffer.addLast(notificationPendingEvent);
                webViewEventDispatcher.inFlight = null;
                webViewEventDispatcher.sequence++;
            }
            webViewEventDispatcher.ready = false;
            webViewEventDispatcher.retryScheduled = false;
        }
        synchronized (realtimeHost.lock) {
            realtimeHost.sequence = 0L;
        }
        WebViewBridge webViewBridge = realtimeHost.bridge;
        synchronized (webViewBridge.lock) {
            webViewBridge.webViewRef = null;
        }
        getEngine().onWebViewDetached();
        EventTracker.track("realtime_webview_detach", l2.p_2.a);
    }

    public final RealtimeConnectionManager getEngine() {
        return (RealtimeConnectionManager) this.engine.a();
    }

    //`start()` is idempotent (returns early when `started` flag is already true).
    public final void start() {
        synchronized (this.lock) {
            if (this.started) {
                return;
            }
            this.started = true;
        }
        // Only the started flag is guarded by this.lock. The rest of start runs outside it.
        EventTracker.track("realtime_engine_start", l2.p_2.a);
        RealtimeConnectionManager engine = getEngine();
        synchronized (engine.lock) {
            engine.running = true;
            // When no WebView is attached yet, the engine starts in BACKGROUND_PASSIVE.
            engine.state = engine.webViewAttached ? ConnectionState2.FOREGROUND_OWNED : ConnectionState2.BACKGROUND_PASSIVE;
        }
        RealtimeDependencies realtimeDependencies = (RealtimeDependencies) this.networkHolder.a();
        // The callback is registered only once. If ConnectivityManager is unavailable, no callback
        // is registered, but connect still runs.
        if (realtimeDependencies.networkCallback == null) {
            Object systemService = realtimeDependencies.context.getSystemService("connectivity");
            ConnectivityManager connectivityManager2 = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager2 != null) {
                NetworkChangeCallback networkChangeCallback = new NetworkChangeCallback(realtimeDependencies);
                connectivityManager2.registerDefaultNetworkCallback(networkChangeCallback);
                realtimeDependencies.networkCallback = networkChangeCallback;
            }
        }
        getEngine().connect("start");
    }

    /**
     * Does not return early when the engine was never started. The callback field is cleared only
     * when ConnectivityManager is available, so a stored callback can remain if the service is
     * missing.
     */
    public final void stop() {
        synchronized (this.lock) {
            this.started = false;
        }
        EventTracker.track("realtime_engine_stop", l2.p_2.a);
        RealtimeDependencies realtimeDependencies = (RealtimeDependencies) this.networkHolder.a();
        Object systemService = realtimeDependencies.context.getSystemService("connectivity");
        ConnectivityManager connectivityManager2 = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (connectivityManager2 != null) {
            NetworkChangeCallback networkChangeCallback = realtimeDependencies.networkCallback;
            if (networkChangeCallback != null) {
                connectivityManager2.unregisterNetworkCallback(networkChangeCallback);
            }
            realtimeDependencies.networkCallback = null;
        }
        getEngine().stop();
    }

    // Stops the engine and clears the stored preferences.
    public final void reset() {
        stop();
        // SharedPreferences.apply() updates the in-memory values at once and writes to disk in the
        // background.
        this.storage.prefs.edit().clear().apply();
    }

}
