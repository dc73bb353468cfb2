/*
 * Holds fixed heartbeat timings and the cancellable jobs for a realtime connection inside a given
 * coroutine scope. reset cancels the confirmation job and then stops the heartbeat without
 * tracking. stopHeartbeat clears the confirmed flag and cancels the timeout job. It reports a
 * confirmation event only if the heartbeat had been confirmed and tracking was requested.
 */
package app.realtime;

import java.util.Set;

import app.host.HostCallback;
import app.util.HashUtil;
import app.crash3.CrashUtils;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class HeartbeatMonitor {
    /**
     * Fixed set of four event types.
     */
    public static final Set ackEventTypes = CrashUtils.toSetOf(new String[]{"segment", "end", "ping", "ready"});
    public final long confirmTimeoutMs;
    public volatile boolean confirmed;
    public Job confirmJob;
    public HostCallback heartbeatTimer;
    public final CoroutineScope scope;
    public final long pingIntervalMs;
    public final long timeoutMs;
    public volatile long lastHeartbeatMs;
    public Job timeoutJob;

    public HeartbeatMonitor(CoroutineScope scope) {
        CrashUtils.checkParameterNotNull(scope, "scope");
        this.scope = scope;
        // Timings are set here and never changed: ping every 10 s, a 70 s timeout, and 10 s to
        // confirm.
        this.pingIntervalMs = 10000L;
        this.timeoutMs = 70000L;
        this.confirmTimeoutMs = 10000L;
    }

    public final void reset() {
        Job job = this.confirmJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        this.confirmJob = null;
        stopHeartbeat(false);
    }

    public final void stopHeartbeat(boolean track) {
        // Read before clearing so the tracking decision uses the state from before this call; a
        // second call sees false and tracks nothing.
        boolean wasConfirmed = this.confirmed;
        this.confirmed = false;
        Job job = this.timeoutJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        this.timeoutJob = null;
        if (wasConfirmed) {
            if (track) {
                HashUtil.trackEvent("session_id", "", "realtime_chat_heartbeat_confirmed");
            }
        }
    }
}
