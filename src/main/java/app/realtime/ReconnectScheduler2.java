package app.realtime;

import app.bridge.MultiLambda;

// Schedules delayed reconnection attempts.
public final class ReconnectScheduler2 {
    /**
     * Only nextDelayMs is read and written in this file; maxDelayMs and backoffFactor are stored
     * here and not read by schedule.
     */
    public final f3.u_2 scope;
    public final long initialDelayMs;
    public final long maxDelayMs;
    public final double backoffFactor;
    public final Object lock;
    public f3.e1_2 job;
    public long nextDelayMs;
    public volatile long lastDelayMs;

    /**
     * Starts at a 1000 ms initial delay, a 30000 ms maximum delay and a backoff factor of 2.0.
     * nextDelayMs begins equal to the initial delay.
     */
    public ReconnectScheduler2(f3.u_2 scope) {
        x1.d_2.x(scope, "scope");
        this.scope = scope;
        this.initialDelayMs = 1000L;
        this.maxDelayMs = 30000L;
        this.backoffFactor = 2.0d;
        this.lock = new Object();
        this.nextDelayMs = 1000L;
    }

    public final void resetDelay() {
        synchronized (this.lock) {
            this.nextDelayMs = this.initialDelayMs;
        }
    }

    /**
     * An explicit delayMs wins; null falls back to nextDelayMs, read under lock. Any earlier job
     * is handed to c2.g_2.Q and replaced, so only the newest job is kept.
     */
    public final void schedule(String reason, Long delayMs, MultiLambda onFire) {
        long delay;
        if (delayMs != null) {
            delay = delayMs;
        } else {
            synchronized (this.lock) {
                delay = this.nextDelayMs;
            }
        }
        this.lastDelayMs = delay;
        f3.e1_2 existingJob = this.job;
        if (existingJob != null) {
            c2.g_2.Q(existingJob);
        }
        this.job = null;
        this.job = c2.g_2.r0(this.scope, new ReconnectScheduler(reason, delay, this, onFire, null));
    }
}
