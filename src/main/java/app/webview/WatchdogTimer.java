/*
 * Keeps one rescheduled timeout for a monitored WebView, guarded by the object's own lock.
 * restartTimer replaces any pending 2000 ms task while armed. disarm cancels both scheduled tasks,
 * clears the tick state and increments generation. Both calls do nothing when not armed, and
 * nothing here sets armed to true.
 */
package app.webview;

import androidx.lifecycle.k0_2;

import app.crash3.CrashUtils;
import app.splash.RequestCode;
import app.webview2.ResultSupplier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class WatchdogTimer {
    public final AccessValid scheduler;
    public final ResultKey clock;
    public final Function1 onStall;
    public final Function0 mediaPlaying;
    public final Function1 onRecovered;

    public boolean armed;
    public boolean stallReported;
    public long generation;
    public Long lastTick;
    public Long pendingGeneration;
    public ScheduledTask timeoutTask;
    public ScheduledTask pendingTask;

    public WatchdogTimer(AccessValid accessValid, RequestCode requestCode, Function1 activityCallback, Function1 activityFunction) {
        ResultSupplier noMedia = ResultSupplier.ONE_SUPPLIER;
        CrashUtils.checkParameterNotNull(accessValid, "scheduler");
        this.scheduler = accessValid;
        this.clock = requestCode;
        this.onStall = activityCallback;
        this.mediaPlaying = noMedia;
        this.onRecovered = activityFunction;
    }

    public final void restartTimer() {
        synchronized (this) {
            if (armed) {
                ScheduledTask scheduledTask = timeoutTask;
                if (scheduledTask != null) {
                    scheduledTask.cancel();
                }
                // The previous task is cancelled first, so at most one task from this method is
                // pending, and each call moves the deadline to 2000 ms after the call.
                this.timeoutTask = this.scheduler.scheduleTask(2000L, new k0_2(7, this));
            }
        }
    }

    public final void disarm() {
        synchronized (this) {
            if (armed) {
                this.armed = false;
                // generation is incremented on every disarm, so any value captured before
                // disarming no longer equals it.
                this.generation++;
                this.lastTick = null;
                this.stallReported = false;
                ScheduledTask scheduledTask = this.timeoutTask;
                if (scheduledTask != null) {
                    scheduledTask.cancel();
                }
                this.timeoutTask = null;
                ScheduledTask scheduledTask2 = this.pendingTask;
                if (scheduledTask2 != null) {
                    scheduledTask2.cancel();
                }
                this.pendingTask = null;
            }
        }
    }
}
