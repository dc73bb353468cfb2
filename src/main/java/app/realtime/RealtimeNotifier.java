/*
 * Holds shared realtime state: a generation counter guarded by a private lock, a reconnect
 * scheduler and a heartbeat monitor built on the given coroutine scope, and the host that chat
 * events are sent to. bumpGeneration and isCurrentGeneration read or write the generation only
 * inside lock, so a generation captured earlier can be compared against the current one.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.hooks.NotifierHook;
import kotlinx.coroutines.CoroutineScope;

public final class RealtimeNotifier {
    public static final int DEFAULT_STATE = 0;
    public boolean enabled;
    public long generation;
    public final NavigationCallback chatClient;
    public final RealtimeHost webViewSink;
    public final Object lock;
    public final ReconnectScheduler2 reconnectScheduler;
    public final HeartbeatMonitor heartbeatMonitor;

    static {
        CrashUtils.toSetOf(new String[]{"manual", "idle"});
    }

    /**
     * Only the navigation callback and the host are kept in fields; the heartbeat monitor gets a
     * NotifierHook over this instance before it is stored.
     */
    public RealtimeNotifier(CoroutineScope coroutineScope, SseTokenApi sseTokenApi, PendingRecord pendingRecord, NavigationCallback navigationCallback, SseDedupStore sseDedupStore, RealtimeHost realtimeHost) {
        CrashUtils.checkParameterNotNull(coroutineScope, "scope");
        CrashUtils.checkParameterNotNull(sseTokenApi, "tokenClient");
        CrashUtils.checkParameterNotNull(pendingRecord, "releaseClient");
        CrashUtils.checkParameterNotNull(navigationCallback, "chatClient");
        CrashUtils.checkParameterNotNull(sseDedupStore, "cursorStore");
        CrashUtils.checkParameterNotNull(realtimeHost, "webViewSink");
        this.chatClient = navigationCallback;
        this.webViewSink = realtimeHost;
        this.lock = new Object();
        this.reconnectScheduler = new ReconnectScheduler2(coroutineScope);
        synchronized (new Object()) {
        }
        HeartbeatMonitor heartbeatMonitor = new HeartbeatMonitor(coroutineScope);
        heartbeatMonitor.heartbeatTimer = new NotifierHook(this);
        this.heartbeatMonitor = heartbeatMonitor;
    }

    /**
     * Static, so the caller passes the notifier explicitly; reading under lock makes a concurrent
     * bumpGeneration visible. Example: a caller that captured 3 gets false after one bump, because
     * the current value is then 4.
     */
    public static final boolean isCurrentGeneration(RealtimeNotifier notifier, long generation) {
        boolean z;
        synchronized (notifier.lock) {
            z = generation == notifier.generation;
        }
        return z;
    }

    /**
     * Increments under the same lock that isCurrentGeneration reads under, so every generation
     * captured before this call stops matching.
     */
    public final void bumpGeneration() {
        synchronized (this.lock) {
            this.generation++;
        }
    }

    /**
     * Wraps the type and data in an SseEvent whose first field is null and queues it on the host's
     * session under the "chat" channel; sessionId is checked after the event is built, so a null
     * id throws before anything is queued.
     */
    public final void sendChatEvent(String sessionId, String eventType, String data) {
        SseEvent sseEvent = new SseEvent((String) null, eventType, data);
        RealtimeHost host = this.webViewSink;
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        host.session.enqueue("chat", sessionId, sseEvent);
    }

    public final void touchLock() {
        synchronized (this.lock) {
        }
        synchronized (this.lock) {
        }
        synchronized (this.lock) {
        }
    }
}
