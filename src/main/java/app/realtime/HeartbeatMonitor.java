package app.realtime;

import app.util.HashUtil;

import app.crash3.CrashUtils;
import java.util.Set;

import app.host.HostCallback;
import app.update.Analytics;
public final class HeartbeatMonitor {
    public static final Set ackEventTypes = CrashUtils.toSetOf(new String[]{"segment", "end", "ping", "ready"});
    public final long confirmTimeoutMs;
    public volatile boolean confirmed;
    public f3.e1_2 confirmJob;
    public HostCallback heartbeatTimer;
    public final f3.u_2 scope;
    public final long pingIntervalMs;
    public final long timeoutMs;
    public volatile long lastHeartbeatMs;
    public f3.q0_2 timeoutJob;

    public HeartbeatMonitor(f3.u_2 scope) {
        CrashUtils.checkParameterNotNull(scope, "scope");
        this.scope = scope;
        // The timeout is seven ping intervals: 70 000 / 10 000.
        this.pingIntervalMs = 10000L;
        this.timeoutMs = 70000L;
        this.confirmTimeoutMs = 10000L;
    }

    /**
     * Cancels the confirm job and then stops the heartbeat without tracking anything.
     */
    public final void reset() {
        f3.e1_2 job = this.confirmJob;
        if (job != null) {
            Analytics.cancelJob(job);
        }
        this.confirmJob = null;
        stopHeartbeat(false);
    }

    /**
     * The confirmed event is tracked only when confirmed was set before this call and track is
     * true. The flag is cleared before the timeout job is cancelled.
     */
    public final void stopHeartbeat(boolean track) {
        boolean wasConfirmed = this.confirmed;
        this.confirmed = false;
        f3.q0_2 job = this.timeoutJob;
        if (job != null) {
            Analytics.cancelJob(job);
        }
        this.timeoutJob = null;
        if (wasConfirmed) {
            if (track) {
                HashUtil.trackEvent("session_id", "", "realtime_chat_heartbeat_confirmed");
            }
        }
    }
}
