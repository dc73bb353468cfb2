package app.schedule;

import app.webview.ScheduledTask;

import java.util.concurrent.ScheduledFuture;

/**
 * ScheduledTask handle for a task on a ScheduledExecutorService. cancel() stops the future if it
 * has not run yet, without interrupting a run already under way.
 */
public final class FutureHandle implements ScheduledTask {
    public final ScheduledFuture future;

    public FutureHandle(ScheduledFuture future) {
        this.future = future;
    }

    @Override
    public final void cancel() {
        this.future.cancel(false);
    }
}
