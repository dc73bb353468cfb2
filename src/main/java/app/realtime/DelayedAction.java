/*
 * Deferred task run as a no-argument function, whose kind picks one of two jobs on the owner
 * object. Kind 0 checks whether the realtime sink's liveness probe named by token went unanswered;
 * any other kind restarts a watchdog timer whose pending generation still equals token. Both jobs
 * compare the token under the owner's lock, so a task left over from an older probe or generation
 * does nothing. After a probe timeout, sink state changes inside the lock, while tracking, soft
 * reset and flush run after it.
 */
package app.realtime;

import app.bridge.EventTracker;
import app.webview.ScheduledTask;
import app.webview.WatchdogTimer;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class DelayedAction extends Lambda implements Function0 {
    public final int kind;
    public final Object owner;
    public final long token;

    public DelayedAction(Object obj, long j, int i) {
        super(0);
        this.kind = i;
        this.owner = obj;
        this.token = j;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Both branches call execute, which switches on kind again; the result is always Unit.
        switch (this.kind) {
            case 0:
                execute();
                return unit;
            default:
                execute();
                return unit;
        }
    }

    public final void execute() {
        switch (this.kind) {
            case 0: {
                RealtimeSink realtimeSink = (RealtimeSink) this.owner;
                ProbeTimeoutSnapshot snapshot = null;
                Object lock = realtimeSink.lock;
                long token = this.token;
                synchronized (lock) {
                    // The probe timed out only if it is still the current one and has not been answered
                    if (token == realtimeSink.probeSeq && realtimeSink.probeInFlight) {
                        realtimeSink.probeInFlight = false;
                        int size = realtimeSink.buffer.size();
                        boolean pageReady = realtimeSink.pageReady;
                        boolean handlerReady = realtimeSink.handlerReady;
                        realtimeSink.handlerReady = false;
                        long jCurrentTimeMillis = System.currentTimeMillis();
                        long j = realtimeSink.probeSinceMs;
                        // Probe age in ms, clamped at 0 if the clock went back and 0 when no start
                        // was recorded; e.g. start 1000, now 1750 gives 750.
                        long probeAgeMs = j > 0L ? RangesKt.coerceAtLeast(jCurrentTimeMillis - j, 0L) : 0L;
                        realtimeSink.probeSinceMs = 0L;
                        realtimeSink.softFailCount++;
                        // The values are copied while the lock is held, so tracking below sees one
                        // consistent state without calling out under the lock.
                        snapshot = new ProbeTimeoutSnapshot(size, pageReady, handlerReady, probeAgeMs);
                    }
                }
                // Null means the token was stale or the probe was already answered, so nothing is
                // reported, reset or flushed.
                if (snapshot != null) {
                    Pair[] props = new Pair[4];
                    props[0] = new Pair("buffer_size", Integer.valueOf(snapshot.bufferSize));
                    props[1] = new Pair("page_ready", Boolean.valueOf(snapshot.pageReady));
                    props[2] = new Pair("handler_ready", Boolean.valueOf(snapshot.handlerReady));
                    props[3] = new Pair("probe_age_ms", Long.valueOf(snapshot.probeAgeMs));
                    EventTracker.track("realtime_probe_timeout", MapsKt.mapOf(props));
                    ((RealtimeSink) this.owner).softReset("probe_timeout");
                    ((RealtimeSink) this.owner).flush();
                }
                return;
            }
            default: {
                WatchdogTimer watchdogTimer = (WatchdogTimer) this.owner;
                long token = this.token;
                synchronized (watchdogTimer) {
                    if (watchdogTimer.armed) {
                        Long l2 = watchdogTimer.pendingGeneration;
                        // Only the generation that scheduled this task may cancel the pending task
                        // and restart; a newer generation leaves the timer alone.
                        if (l2 != null && l2.longValue() == token) {
                            watchdogTimer.pendingGeneration = null;
                            ScheduledTask scheduledTask = watchdogTimer.pendingTask;
                            if (scheduledTask != null) {
                                scheduledTask.cancel();
                            }
                            watchdogTimer.pendingTask = null;
                            watchdogTimer.restartTimer();
                        }
                    }
                }
                return;
            }
        }
    }
}
