package app.realtime;

import app.bridge.MultiLambda;
import app.crash3.CrashUtils;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

// Schedules delayed reconnection attempts.
public final class ReconnectScheduler2 {
    /**
     * Only nextDelayMs is read and written in this file; maxDelayMs and backoffFactor are stored
     * here and not read by schedule.
     */
    public final CoroutineScope scope;
    public final long initialDelayMs;
    public final long maxDelayMs;
    public final double backoffFactor;
    public final Object lock;
    public Job job;
    public long nextDelayMs;
    public volatile long lastDelayMs;

    /**
     * Starts at a 1000 ms initial delay, a 30000 ms maximum delay and a backoff factor of 2.0.
     * nextDelayMs begins equal to the initial delay.
     */
    public ReconnectScheduler2(CoroutineScope scope) {
        CrashUtils.checkParameterNotNull(scope, "scope");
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
     * Called once a stream opens: the pending reconnect is dropped and the backoff starts again
     * from the initial delay.
     */
    public final void cancel() {
        Job scheduledJob = this.job;
        if (scheduledJob != null) {
            scheduledJob.cancel((CancellationException) null);
        }
        this.job = null;
        resetDelay();
    }

    /**
     * An explicit delayMs wins; null falls back to nextDelayMs, read under lock. Any earlier job
     * is cancelled and replaced, so only the newest job is kept.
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
        Job existingJob = this.job;
        if (existingJob != null) {
            existingJob.cancel((CancellationException) null);
        }
        this.job = null;
        this.job = RealtimeLaunch.launch(this.scope, new ReconnectScheduler(reason, delay, this, onFire));
    }
}
