package app.webview;

import kotlin.jvm.functions.Function0;

/**
 * Scheduler the watchdogs run their delayed checks on. The task runs once, delayMs milliseconds
 * from now, and the returned handle can cancel it before then.
 */
public interface AccessValid {
    ScheduledTask scheduleTask(long delayMs, Function0 task);
}
