/*
 * Owns the lifecycle of one realtime notification stream. connect passes a chain of guards, claims
 * the connecting flag and launches token issuance on the coroutine scope, while teardown, stop and
 * reconnectIfIdle undo that work. Flags, counters and timestamps are read and written under one
 * lock. A generation counter is bumped on each connect and teardown, so work launched with an
 * older number can be recognized through isCurrentGeneration. Attach and backgrounding switch the
 * owner state, which decides whether a connect may run, and retries go through a single
 * ReconnectScheduler2.
 */
package app.realtime;

import android.os.SystemClock;

import app.bridge.EventTracker;
import app.bridge.MultiLambda;
import cn.jpush.android.api.JPushInterface;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.crash3.PushTokenSync;
import app.util.HashUtil;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import okhttp3.sse.EventSource;

// Realtime notification connection manager.
// Coordinates the notification stream lifecycle: connection, reconnection, teardown.
// Also manages idle detection and connect/retry guards.
public final class RealtimeConnectionManager {
    public final CoroutineScope scope;
    public final SseTokenApi tokenClient;
    public final SseRequestFactoryBase notificationsClient;
    public final RealtimeHost webViewSink;
    public final RealtimeNotifier2 notificationSink;
    /**
     * Guards the state, the flags, the counters and the timestamps below; the two Job fields and
     * the scheduler are handled outside it.
     */
    public final Object lock;
    public ConnectionState2 state;
    public boolean connecting;
    public boolean connected;
    /**
     * While non-blank, connect refuses all but a few startup-style triggers and retry refuses
     * every request; stop sets it back to null.
     */
    public String terminalAuthCode;
    public boolean running;
    public boolean webViewAttached;
    public boolean refreshPending;
    public long attempts;
    public long lastActivityMs;
    public boolean idleCheckSuppressed;
    public long attachCount;
    /**
     * Incremented through nextGeneration; connect and teardown each take a new value.
     */
    public long generation;
    public long streamStartMs;
    public Job idleJob;
    public Job connectJob;
    public final ReconnectScheduler2 reconnectScheduler;

    public RealtimeConnectionManager(CoroutineScope scope, SseTokenApi tokenClient, SseRequestFactoryBase notificationsClient, RealtimeHost webViewSink, RealtimeNotifier2 notificationSink) {
        CrashUtils.checkParameterNotNull(scope, "scope");
        CrashUtils.checkParameterNotNull(tokenClient, "tokenClient");
        CrashUtils.checkParameterNotNull(notificationsClient, "notificationsClient");
        CrashUtils.checkParameterNotNull(webViewSink, "webViewSink");
        CrashUtils.checkParameterNotNull(notificationSink, "notificationSink");
        this.scope = scope;
        this.tokenClient = tokenClient;
        this.notificationsClient = notificationsClient;
        this.webViewSink = webViewSink;
        this.notificationSink = notificationSink;
        this.lock = new Object();
        this.state = ConnectionState2.STOPPED;
        this.reconnectScheduler = new ReconnectScheduler2(scope);
    }

    /**
     * Lets asynchronous callbacks check whether the generation they were launched with is still
     * the latest; any later connect, teardown or stop makes an older value fail this test.
     */
    public static final boolean isCurrentGeneration(RealtimeConnectionManager manager, long gen) {
        synchronized (manager.lock) {
            return gen == manager.generation;
        }
    }

    /**
     * A null input, an empty result, or a result that StringsKt.equals (ignoring case) matches with "null" all yield
     * null, so the literal text "null" counts as absent.
     */
    public static final String nonBlankOrNull(RealtimeConnectionManager manager, String input) {
        String result;
        manager.getClass();
        if (input != null) {
            result = StringsKt.trim((CharSequence) input).toString();
        } else {
            result = null;
        }
        String s = result;
        if (s == null) {
            s = "";
        }
        return (s.length() == 0 || StringsKt.equals(s, "null", true)) ? null : s;
    }

    /**
     * Increments and reads inside one locked block, so concurrent callers get distinct values;
     * from 4, two callers receive 5 and 6.
     */
    public final long nextGeneration() {
        long next;
        synchronized (this.lock) {
            next = this.generation + 1;
            this.generation = next;
        }
        return next;
    }

    public final void cancelIdleJob() {
        Job idleJobLocal = this.idleJob;
        if (idleJobLocal != null) {
            idleJobLocal.cancel((CancellationException) null);
        }
        this.idleJob = null;
    }

    public final void cancelConnectJob() {
        Job connectJobLocal = this.connectJob;
        if (connectJobLocal != null) {
            connectJobLocal.cancel((CancellationException) null);
        }
        this.connectJob = null;
    }

    /**
     * Cancels the idle and connect jobs, zeroes the timing fields and attempt count, and moves to
     * a new generation so callbacks from the old stream become stale. It then cancels any open
     * EventSource and clears the connected and connecting flags. running and state are left as
     * they were, so a later connect can start again.
     */
    public final void teardown(String reason) {
        cancelIdleJob();
        cancelConnectJob();
        synchronized (this.lock) {
            this.streamStartMs = 0L;
            this.lastActivityMs = 0L;
            this.idleCheckSuppressed = false;
            this.attempts = 0L;
        }
        nextGeneration();
        // Any notifications client other than SseRequestFactory throws ClassCastException here.
        SseRequestFactory client = (SseRequestFactory) this.notificationsClient;
        EventSource eventSource = client.pendingCall;
        if (eventSource != null) {
            eventSource.cancel();
        }
        client.pendingCall = null;
        synchronized (this.lock) {
            this.connected = false;
            this.connecting = false;
        }
        HashUtil.trackEvent("reason", reason, "realtime_notifications_closed");
    }

    public final void connect(String trigger) {
        CrashUtils.checkParameterNotNull(trigger, "trigger");
        String storedAuthCode;
        String blocked;
        synchronized (this.lock) {
            storedAuthCode = this.terminalAuthCode;
        }
        // Block reconnects for terminal auth codes unless explicitly allowed
        if (storedAuthCode != null && !StringsKt.isBlank(storedAuthCode)) {
            // Only "start", "network", "page_ready" and "webview_attach" pass while a terminal
            // code is stored; any other trigger is tracked together with the code and dropped.
            switch (trigger) {
                case "start":
                case "network":
                case "page_ready":
                case "webview_attach":
                    break;
                default:
                    EventTracker.track("realtime_notifications_terminal_blocked",
                            MapsKt.mapOf(
                                    new Pair("trigger", trigger),
                                    new Pair("auth_code", storedAuthCode)
                            ));
                    return;
            }
        }

        // Guard: don't start if not running, already connecting/connected, or stopped
        synchronized (this.lock) {
            blocked = null;
            if (!this.running) {
                blocked = "not_running";
            } else if (this.connecting || this.connected) {
                blocked = "already_connecting_or_connected";
            } else if (this.state == ConnectionState2.STOPPED) {
                blocked = "owner_stopped";
            }
        }
        if (blocked != null) {
            return;
        }

        // In background with JPush ready, skip the stream connect
        ConnectionState2 currentState;
        synchronized (this.lock) {
            currentState = this.state;
        }
        if (currentState == ConnectionState2.BACKGROUND_PASSIVE && isJPushReady()) {
            EventTracker.track("realtime_notifications_connect_blocked",
                    MapsKt.mapOf(
                            new Pair("reason", "background_jpush_ready"),
                            new Pair("trigger", trigger),
                            new Pair("owner_state", currentState.label)
                    ));
            return;
        }

        // Repeats the guards and sets connecting in one locked step, because state may have
        // changed since the earlier separate locked reads; of two concurrent callers only one
        // still sees connecting false and proceeds.
        synchronized (this.lock) {
            if (this.running && !this.connecting && !this.connected && this.state != ConnectionState2.STOPPED) {
                this.connecting = true;
            } else {
                return;
            }
        }

        // The new generation is handed to TokenIssueHandler, tying the launched work to this
        // attempt.
        long gen = nextGeneration();

        // Classify the trigger into renewal/retry/start/idle category
        RenewalTrigger renewalTrigger;
        if (EventCategories.RENEWAL_REASONS.contains(trigger)) {
            renewalTrigger = RenewalTrigger.TOKEN_RENEWAL;
        } else if (EventCategories.RETRY_REASONS.contains(trigger)) {
            renewalTrigger = RenewalTrigger.ERROR_RETRY;
        } else if (EventCategories.CONNECT_REASONS.contains(trigger)) {
            renewalTrigger = RenewalTrigger.IDLE_TRIGGER;
        } else {
            renewalTrigger = RenewalTrigger.IDLE_TRIGGER;
        }
        // Triggers found in the renewal, retry or connect sets are logged as given; any other
        // trigger is logged with a prefix, so "foo" becomes "unknown:foo".
        String labelledDetail = renewalTrigger != RenewalTrigger.IDLE_TRIGGER
                || EventCategories.CONNECT_REASONS.contains(trigger) ? trigger : "unknown:" + trigger;
        String reasonLabel = renewalTrigger.label;
        EventTracker.track("realtime_notifications_connect_start",
                MapsKt.mapOf(
                        new Pair("reason", reasonLabel),
                        new Pair("detail", labelledDetail),
                        new Pair("owner_state", ownerStateName())
                ));

        RealtimeLaunch.launch(this.scope, new TokenIssueHandler(this, reasonLabel, gen));
    }

    /**
     * Any exception is swallowed and reported as not ready. Ready requires a non-null registration
     * ID that StringsKt.isBlank rejects, plus PushTokenSync.isSynced returning true.
     */
    public final boolean isJPushReady() {
        RealtimeNotifier2 sink = this.notificationSink;
        boolean ready = false;
        try {
            String registrationID = JPushInterface.getRegistrationID(sink.getCtx());
            if (registrationID != null && !StringsKt.isBlank(registrationID)) {
                ready = PushTokenSync.INSTANCE.isSynced(sink.getCtx());
            }
        } catch (Exception e) {
        }
        return ready;
    }

    /**
     * Returns true only after restarting a connected stream while the WebView is attached and idle
     * checks are not suppressed. The stream's last activity must be at least 300000 ms old, and a
     * lastActivityMs of 0 means nothing was recorded yet, so no restart. Example: last activity at
     * 1000 and now 401000 give 400000 ms idle, so it restarts; now 201000 gives 200000 and returns
     * false.
     */
    public final boolean reconnectIfIdle(String reason) {
        boolean alreadyConnected;
        boolean idleCheckSuppressedLocal;
        long lastActivity;
        boolean webViewAttachedLocal;
        long now = SystemClock.uptimeMillis();
        synchronized (this.lock) {
            alreadyConnected = this.connected;
            idleCheckSuppressedLocal = this.idleCheckSuppressed;
            lastActivity = this.lastActivityMs;
            webViewAttachedLocal = this.webViewAttached;
        }
        if (!alreadyConnected || idleCheckSuppressedLocal || lastActivity <= 0 || !webViewAttachedLocal) {
            return false;
        }
        // A negative difference is clamped to 0, which then falls below the threshold.
        long idleMs = RangesKt.coerceAtLeast(now - lastActivity, 0L);
        if (idleMs < 300000) {
            return false;
        }
        EventTracker.track("realtime_notifications_idle_stale",
                MapsKt.mapOf(
                        new Pair("reason", reason),
                        new Pair("idle_ms", idleMs),
                        new Pair("require_attached", String.valueOf(true)),
                        new Pair("webview_attached", String.valueOf(webViewAttachedLocal))
                ));
        teardown(reason);
        // teardown has just cleared connected and connecting, so connect can proceed if the owner
        // is still running, unless a stored terminal auth code blocks this reason.
        connect(reason);
        return true;
    }

    /**
     * Marks the WebView attached and the owner foreground-owned, counts the attach and resets
     * attempts, then connects with "webview_attach" if running and neither connected nor
     * connecting. A set refreshPending flag is consumed once: it is cleared under the lock and a
     * "native_refresh" message with reason attach_pending is enqueued.
     */
    public final void onWebViewAttached() {
        boolean needsConnect;
        boolean wasPending;
        synchronized (this.lock) {
            this.webViewAttached = true;
            this.state = ConnectionState2.FOREGROUND_OWNED;
            this.attachCount++;
            this.attempts = 0L;
            needsConnect = this.running && !this.connected && !this.connecting;
        }
        if (needsConnect) {
            connect("webview_attach");
        }
        synchronized (this.lock) {
            wasPending = this.refreshPending;
            if (this.refreshPending) {
                this.refreshPending = false;
            }
        }
        if (wasPending) {
            this.webViewSink.jsInbound.enqueue("native_refresh", "{\"reason\":\"attach_pending\"}");
        }
    }

    /**
     * Moves the owner to BACKGROUND_PASSIVE if still running, or STOPPED otherwise, and cancels
     * the idle and connect jobs without tearing the stream down. In BACKGROUND_PASSIVE, connect
     * declines while JPush is ready.
     */
    public final void onBackgrounded() {
        synchronized (this.lock) {
            this.webViewAttached = false;
            this.state = this.running ? ConnectionState2.BACKGROUND_PASSIVE : ConnectionState2.STOPPED;
            this.attempts = 0L;
        }
        cancelIdleJob();
        cancelConnectJob();
    }

    public final String ownerStateName() {
        String label;
        synchronized (this.lock) {
            label = this.state.label;
        }
        return label;
    }

    /**
     * Does nothing when not running, and logs and drops the request while a terminal auth code is
     * stored. Otherwise it hands the reason and optional delay to the scheduler, which replaces
     * any earlier pending reconnect.
     */
    public final void retry(String reason, Long delayMs) {
        boolean isRunning;
        String authCode;
        synchronized (this.lock) {
            isRunning = this.running;
        }
        synchronized (this.lock) {
            authCode = this.terminalAuthCode;
        }
        if (!isRunning) {
            return;
        }
        // Block retries for terminal auth codes
        if (authCode != null && !StringsKt.isBlank(authCode)) {
            EventTracker.track("realtime_notifications_retry_blocked_terminal",
                    MapsKt.mapOf(
                            new Pair("reason", reason),
                            new Pair("auth_code", authCode)
                    ));
            return;
        }
        this.reconnectScheduler.schedule(reason, delayMs, new MultiLambda(4, this));
    }

    /**
     * Sets running false so connect and retry refuse, clears the terminal auth code and cancels
     * the scheduled reconnect. teardown("stop") then bumps the generation and closes the stream.
     */
    public final void stop() {
        synchronized (this.lock) {
            this.running = false;
            this.state = ConnectionState2.STOPPED;
            this.attempts = 0L;
            this.terminalAuthCode = null;
        }
        ReconnectScheduler2 scheduler = this.reconnectScheduler;
        Job scheduledJob = scheduler.job;
        if (scheduledJob != null) {
            scheduledJob.cancel((CancellationException) null);
        }
        scheduler.job = null;
        cancelIdleJob();
        cancelConnectJob();
        synchronized (this.lock) {
            this.streamStartMs = 0L;
            this.lastActivityMs = 0L;
            this.idleCheckSuppressed = false;
            this.attempts = 0L;
        }
        teardown("stop");
    }

    /**
     * Clears the connection flags and timing fields without cancelling jobs or the stream and
     * without a new generation. It returns whether the stream was connected or connecting
     * beforehand, for example true if only connecting was set.
     */
    public final boolean resetConnectionState() {
        boolean wasConnecting;
        synchronized (this.lock) {
            wasConnecting = this.connected || this.connecting;
            this.connected = false;
            this.connecting = false;
            this.streamStartMs = 0L;
            this.lastActivityMs = 0L;
            this.idleCheckSuppressed = false;
            this.attempts = 0L;
        }
        return wasConnecting;
    }
}
