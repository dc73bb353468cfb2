/*
 * A deferred watchdog check that does nothing once the watchdog's epoch has moved past the
 * generation the task was created for.
 */
package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TimeoutTask extends Lambda implements Function0 {
    public final long generation;
    public final WebViewWatchdog owner;
    public final int kind;

    public TimeoutTask(long generation, WebViewWatchdog owner, int kind) {
        super(0);
        this.kind = kind;
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Both branches call fire, which switches on kind itself.
        switch (this.kind) {
            case 0:
                fire();
                return unit;
            default:
                fire();
                return unit;
        }
    }

    public final void fire() {
        int kind = this.kind;
        long generation = this.generation;
        WebViewWatchdog owner = this.owner;
        switch (kind) {
            case 0:
                // Kind 0 is the task scheduled by scheduleTimeoutCheck: while the watchdog is
                // armed and monitoring, it starts the next JavaScript probe.
                if (generation == owner.epoch && owner.shouldMonitor() && owner.armed) {
                    owner.scheduleProbe(generation, null);
                }
                return;
            default:
                // Any other kind fires only while not armed. It reports page_load_timeout with a
                // fixed 30000 ms gap and zero stale ticks.
                if (generation == owner.epoch && !owner.armed && owner.shouldMonitor()) {
                    owner.reportUnresponsive(0, 30000L, "page_load_timeout");
                }
                return;
        }
    }
}
