/*
 * Runs when the WebView returns the answer to a responsiveness probe, and treats the page as alive
 * only if the watchdog is still in the same epoch and this is the probe it is waiting for.
 */
package app.webview;

import app.webview2.BridgeTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ProbeResultTask extends Lambda implements Function0 {
    public final WebViewWatchdog owner;
    public final long generation;
    public final long probeId;
    public final Function0 onResponsive;

    public ProbeResultTask(WebViewWatchdog webViewWatchdog, long j, long j2, BridgeTask onResponsive) {
        super(0);
        this.owner = webViewWatchdog;
        this.generation = j;
        this.probeId = j2;
        this.onResponsive = onResponsive;
    }

    /**
     * On a match it clears the pending probe, cancels that probe's timeout task and resets
     * staleTicks before onResponsive runs. It then schedules a new timeout check, so checks repeat
     * for as long as probes come back. A result from an older epoch or probe id is ignored.
     */
    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        WebViewWatchdog webViewWatchdog = this.owner;
        long epoch = webViewWatchdog.epoch;
        long j = this.generation;
        if (j == epoch) {
            Long l = webViewWatchdog.pendingProbeId;
            if (l != null && l.longValue() == probeId && webViewWatchdog.shouldMonitor()) {
                webViewWatchdog.pendingProbeId = null;
                ScheduledTask scheduledTask = webViewWatchdog.probeTask;
                if (scheduledTask != null) {
                    scheduledTask.cancel();
                }
                webViewWatchdog.probeTask = null;
                webViewWatchdog.staleTicks = 0;
                Function0 callback = this.onResponsive;
                if (callback != null) {
                    callback.invoke();
                }
                webViewWatchdog.scheduleTimeoutCheck(j);
            }
        }
        return unit;
    }
}
