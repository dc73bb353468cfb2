/*
 * Runs one of two main-thread jobs posted by WebSessionManager. Mode 0 wipes WebView history, form
 * data, cache, web storage and cookies in that order. Each stage goes through runSafely, so a
 * failing stage is logged and the rest still run. The other mode starts the realtime engine inside
 * the app process, attached to the manager's WebView, and records a metric that a foreground
 * service start was denied.
 */
package app.bridge;

import app.crash3.CrashUtils;
import app.realtime.RealtimeEngine;
import app.update.Analytics;
import kotlin.Pair;

public final class SessionCleanupTask implements Runnable {
    public final int mode;
    public final WebSessionManager owner;

    public SessionCleanupTask(WebSessionManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
    switch (mode) {
        case 0: {
            CrashUtils.checkParameterNotNull(owner, "this$0");
            WebSessionManager.runSafely("history", new WebDataClearer(owner, 0));
            WebSessionManager.runSafely(
                "form_data",
                new WebDataClearer(owner, 1)
            );
            WebSessionManager.runSafely("cache", new WebDataClearer(owner, 2));
            WebSessionManager.runSafely(
                "web_storage",
                BrowserDataAction.WEB_DATA_CLEARER
            );
            WebSessionManager.runSafely(
                "cookies",
                BrowserDataAction.COOKIE_CLEARER
            );
            return;
        }
        default: {
            CrashUtils.checkParameterNotNull(owner, "this$0");
            // Gets the engine through the application context held by the manager.
            RealtimeEngine engine = RealtimeEngine.CALL_UTILS
                .getCallManager(owner.context);
            engine.attachWebView(owner.webView);
            EventTracker.reportMetric(
                "realtime_foreground_service_in_process",
                Analytics.toMap(
                    new Pair(
                        "reason",
                        "foreground_service_start_denied"
                    )
                )
            );
            engine.start();
            return;
        }
    }
}
}
