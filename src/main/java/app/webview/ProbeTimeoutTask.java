package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Runs 4000 ms after a probe was sent. If that probe is still the pending one in the same epoch,
 * it went unanswered: the probe is dropped, staleTicks goes up, the watchdog reports probe_timeout
 * and the next probe is scheduled. A probe that was answered in time, or an epoch that moved on,
 * makes this a no-op.
 */
public final class ProbeTimeoutTask extends Lambda implements Function0 {
    public final int kind;
    public final WebViewWatchdog owner;
    public final long generation;
    public final long probeId;

    public ProbeTimeoutTask(int kind, WebViewWatchdog owner, long generation, long probeId) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.probeId = probeId;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        WebViewWatchdog owner = this.owner;
        if (this.generation == owner.epoch) {
            Long pending = owner.pendingProbeId;
            if (pending != null && pending.longValue() == this.probeId && owner.shouldMonitor()) {
                owner.pendingProbeId = null;
                owner.probeTask = null;
                owner.staleTicks++;
                // The gap is the time the probe has waited for its answer.
                owner.reportUnresponsive(owner.staleTicks, 4000L, "probe_timeout");
                // Probing goes on while the watchdog still monitors (a report that starts recovery
                // stops it), so further misses count as consecutive stale ticks.
                owner.scheduleTimeoutCheck(this.generation);
            }
        }
        return unit;
    }
}
