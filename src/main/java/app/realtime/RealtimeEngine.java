/*
 * Builds and wires the realtime pipeline around one Android Context. It creates a supervisor
 * coroutine scope and a dedup store, token clients on a plain HTTP client, and streaming classes
 * on a long-lived HTTP/1.1 client. A RealtimeHost owns the sink, the inbound dispatcher and the
 * WebView bridge. attachWebView and detachWebView reset the sink and dispatcher state under each
 * object's own lock and then notify the connection manager. start and stop switch the manager and
 * a default-network callback on and off. The connection manager and network holder are built
 * lazily on first use.
 */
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
import app.host.HostCallback;
import app.update.Analytics;
import app.webview2.RealtimeServiceTask;
import app.crash3.CrashUtils;
import kotlin.collections.MapsKt;
import app.call.CallUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.internal.ContextScope;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public final class RealtimeEngine {
    public static final CallUtils CALL_UTILS = new CallUtils();
    /**
     * Written only while holding lock.
     */
    public boolean attached;
    public final Lazy engine;
    public final Context context;
    public final RealtimeNotifier2 networkWatcher;
    public final Object lock;
    public static volatile RealtimeEngine instance;
    public final ContextScope scope;
    public final Lazy networkHolder;
    public final SseRequestFactory callFactory;
    public final RealtimeHost bridge;
    public final ActiveCallHolder connection;
    public final SseDedupStore storage;
    /**
     * Guarded by lock. start checks and sets it in one block, so only one caller goes on to start
     * the engine.
     */
    public boolean started;
    public final SseTokenClient sseClient;
    public final MediaTypeProvider tokenClient;

    public RealtimeEngine(Context context) {
        this.context = context;
        // SupervisorJob keeps one failing child coroutine from cancelling the others; the scope's
        // work runs on the Default dispatcher.
        CoroutineContext coroutineContext = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault());
        // A job is added when the combined context does not carry one.
        this.scope = new ContextScope(coroutineContext.get(Job.Key) == null ? coroutineContext.plus(JobKt.Job(null)) : coroutineContext);
        SessionRefresher sessionRefresher = Analytics.createSessionRefresher(context, new TokenStore(context));
        this.storage = new SseDedupStore(context);
        OkHttpClient.Builder baseBuilder = new OkHttpClient.Builder();
        baseBuilder.followRedirects(false);
        baseBuilder.followSslRedirects(false);
        // Plain client with redirects turned off; the two token-related clients below are built on
        // it.
        OkHttpClient httpClient = baseBuilder.build();
        // Streaming client: HTTP/1.1 only, timeout disabled, 30 s interval.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        builder.protocols(CrashUtils.listOfArgs(Protocol.HTTP_1_1));
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(30L, TimeUnit.SECONDS);
        OkHttpClient sseClient = builder.build();
        // The field named sseClient holds the SseTokenClient built on the plain client. The
        // streaming OkHttpClient local of the same name goes only to ActiveCallHolder and
        // SseRequestFactory.
        this.sseClient = new SseTokenClient(sessionRefresher, httpClient);
        this.tokenClient = new MediaTypeProvider(sessionRefresher, httpClient);
        this.connection = new ActiveCallHolder(sseClient, storage);
        this.callFactory = new SseRequestFactory(sseClient, storage);
        // HostCallback receives this engine, so the host holds a way back into it.
        this.bridge = new RealtimeHost(storage, new HostCallback(this));
        this.networkWatcher = new RealtimeNotifier2(context);
        this.lock = new Object();
        // Each lazy runs a RealtimeServiceTask with this engine and a kind number; the value is
        // created on the first getValue and reused after that.
        this.engine = LazyKt.lazy(new RealtimeServiceTask(this, 7));
        this.networkHolder = LazyKt.lazy(new RealtimeServiceTask(this, 6));
        // Registered under AuthSessionCoordinator.LOCK with the current nextSessionId, which is
        // incremented after use, so each engine gets its own key in blockedListeners.
        RealtimeServiceTask realtimeServiceTask = new RealtimeServiceTask(this, 1);
        Object registryLock = AuthSessionCoordinator.LOCK;
        synchronized (registryLock) {
            AuthSessionCoordinator.blockedListeners.put(Long.valueOf(AuthSessionCoordinator.nextSessionId++), realtimeServiceTask);
        }
    }

    public final void attachWebView(WebView webView) {
        CrashUtils.checkParameterNotNull(webView, "webView");
        // Each step below takes one object's lock, releases it, then takes the next; no two of
        // these locks are held at once.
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
            // Incrementing readyAtMs invalidates any AckDispatch built earlier, since its
            // deadlineMs must equal this value for it to send.
            sink.readyAtMs++;
            sink.handlerReady = false;
            sink.pageReady = false;
            sink.probeInFlight = false;
            sink.probeQueued = false;
            sink.probeSinceMs = 0L;
            // Backoff restarts at 100 ms and every counter returns to zero, the same values
            // detachWebView sets, so a newly attached view starts from a fresh state.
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
        // The flush runs after the lock is released, outside the synchronized block.
        sink.flush();
        WebViewEventDispatcher webViewEventDispatcher = realtimeHost.jsInbound;
        synchronized (webViewEventDispatcher.lock) {
            webViewEventDispatcher.ready = false;
            webViewEventDispatcher.retryScheduled = false;
        }
        webViewEventDispatcher.flush();
        // getEngine builds the connection manager on first use if start has not already done so.
        getEngine().onWebViewAttached();
        EventTracker.track("realtime_webview_attach", MapsKt.emptyMap());
    }

    /**
     * Mirrors attachWebView, but also puts each in-flight item back at the head of its queue and
     * drops the WebView reference, so queued work waits for the next attach.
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
                // addFirst places the requeued event ahead of any events already waiting, so after
                // reattaching it keeps its original position.
                sink.buffer.addFirst(inflightEvent);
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
                webViewEventDispatcher.buffer.addFirst(notificationPendingEvent);
                webViewEventDispatcher.inFlight = null;
                webViewEventDispatcher.sequence++;
            }
            webViewEventDispatcher.ready = false;
            webViewEventDispatcher.retryScheduled = false;
        }
        synchronized (realtimeHost.lock) {
            // The host sequence restarts at 0 for the next WebView.
            realtimeHost.sequence = 0L;
        }
        WebViewBridge webViewBridge = realtimeHost.bridge;
        synchronized (webViewBridge.lock) {
            webViewBridge.webViewRef = null;
        }
        getEngine().onBackgrounded();
        EventTracker.track("realtime_webview_detach", MapsKt.emptyMap());
    }

    public final RealtimeConnectionManager getEngine() {
        return (RealtimeConnectionManager) this.engine.getValue();
    }

    //`start()` is idempotent (returns early when `started` flag is already true).
    public final void start() {
        synchronized (this.lock) {
            if (this.started) {
                return;
            }
            this.started = true;
        }
        EventTracker.track("realtime_engine_start", MapsKt.emptyMap());
        RealtimeConnectionManager engine = getEngine();
        synchronized (engine.lock) {
            engine.running = true;
            // The starting state depends on whether the manager already knows of an attached
            // WebView: FOREGROUND_OWNED if so, BACKGROUND_PASSIVE otherwise.
            engine.state = engine.webViewAttached ? ConnectionState2.FOREGROUND_OWNED : ConnectionState2.BACKGROUND_PASSIVE;
        }
        RealtimeDependencies realtimeDependencies = (RealtimeDependencies) this.networkHolder.getValue();
        // A non-null callback means one is already registered, so a second registration is
        // skipped. If the connectivity service is unavailable, nothing is registered and the field
        // stays null.
        if (realtimeDependencies.networkCallback == null) {
            Object systemService = realtimeDependencies.context.getSystemService("connectivity");
            ConnectivityManager connectivityManager2 = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager2 != null) {
                NetworkChangeCallback networkChangeCallback = new NetworkChangeCallback(realtimeDependencies);
                connectivityManager2.registerDefaultNetworkCallback(networkChangeCallback);
                realtimeDependencies.networkCallback = networkChangeCallback;
            }
        }
        // Connects last, once the running state and network callback are in place, passing
        // "start".
        getEngine().connect("start");
    }

    /**
     * Unlike start, stop runs its body on every call; after the first call the callback field is
     * null, so the unregister is not repeated.
     */
    public final void stop() {
        synchronized (this.lock) {
            this.started = false;
        }
        EventTracker.track("realtime_engine_stop", MapsKt.emptyMap());
        RealtimeDependencies realtimeDependencies = (RealtimeDependencies) this.networkHolder.getValue();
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
        // stop() has already run, so the engine and network callback are shut down first. apply()
        // updates the in-memory preferences at once and writes to disk in the background.
        this.storage.prefs.edit().clear().apply();
    }

}
