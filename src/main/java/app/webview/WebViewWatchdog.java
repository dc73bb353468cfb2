/*
 * Detects a WebView whose JavaScript stops answering and reports it at most once every five
 * minutes. When an 8000 ms check fires, a TimeoutTask starts a probe: a trivial script is
 * evaluated, a 4000 ms ProbeTimeoutTask is scheduled, and a ProbeResultTask waits for the answer
 * and schedules the next check. TimeoutTask and ProbeResultTask carry the epoch they were created
 * in and act only while it still equals epoch and shouldMonitor holds. The fields are plain,
 * unsynchronized state shared by these tasks and by the callers that set the page flags.
 */
package app.webview;

import android.os.SystemClock;
import android.webkit.WebView;

import app.crash3.CrashUtils;
import app.splash.RequestCode;
import app.voice.UrlSanitizer;
import app.webview2.BridgeTask;
import app.webview2.MainActivityCallback;
import app.webview2.PreferenceStore;
import app.webview2.ResultSupplier;
import app.webview2.WebResultCallback;

import com.solmerel.isle.MainActivity;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class WebViewWatchdog {
    public final MainActivityCallback handler;
    public final AccessValid scheduler;
    public final ResultKey clock;
    public final PreferenceStore prefs;
    public final Function0 currentUrl;
    public final Function1 onReport;
    public final Function1 onRecover;
    public final Function0 mediaPlaying;

    public boolean armed;
    public String pageUrl;
    public long epoch;
    public int staleTicks;
    public boolean pageActive;
    public boolean suspended;
    public boolean blocked;
    public boolean recovering;
    public Long pendingProbeId;
    public long probeCounter;
    public ScheduledTask checkTask;
    public ScheduledTask probeTask;
    public ScheduledTask timeoutTask;

    public WebViewWatchdog(MainActivityCallback mainActivityCallback, AccessValid accessValid, RequestCode requestCode, PreferenceStore preferenceStore, Function1 activityFunction, Function1 activityFunction2) {
        ResultSupplier currentUrlSupplier = ResultSupplier.EMPTY_STRING_SUPPLIER;
        ResultSupplier noMediaPlaying = ResultSupplier.ONE_SUPPLIER;
        CrashUtils.checkParameterNotNull(accessValid, "scheduler");
        this.handler = mainActivityCallback;
        this.scheduler = accessValid;
        this.clock = requestCode;
        this.prefs = preferenceStore;
        this.currentUrl = currentUrlSupplier;
        this.onReport = activityFunction;
        this.onRecover = activityFunction2;
        this.mediaPlaying = noMediaPlaying;
    }

    /**
     * Monitoring pauses while no page is active, while suspended, blocked or recovering, or while
     * mediaPlaying reports true.
     */
    public final boolean shouldMonitor() {
        return this.pageActive && !this.suspended && !((Boolean) this.mediaPlaying.invoke()).booleanValue() && !this.blocked && !this.recovering;
    }

    public final void reportUnresponsive(int i, long j, String str) {
        if (shouldMonitor()) {
            long nowMillis;
            // A clock whose requestCode is 3 uses wall-clock time. Any other uses elapsedRealtime,
            // which keeps counting through deep sleep and is unaffected by clock changes.
            switch (((RequestCode) this.clock).requestCode) {
                case 3: {
                    nowMillis = System.currentTimeMillis();
                    break;
                }
                default: {
                    nowMillis = SystemClock.elapsedRealtime();
                    break;
                }
            }
            boolean zContains = this.prefs.preferences.contains("last_recovery_at_ms");
            Long lValueOf = null;
            if (zContains) {
                lValueOf = Long.valueOf(this.prefs.preferences.getLong("last_recovery_at_ms", 0L));
            }
            // At most one recovery report every five minutes
            if (lValueOf == null || nowMillis - lValueOf.longValue() >= 300000L) {
                // The timestamp is saved in preferences before reporting, so the limit also holds
                // across process restarts. Example: a last report at 1,000,000 ms and a current
                // time of 1,200,000 ms give a 200,000 ms gap, below 300,000, so nothing is sent.
                this.prefs.preferences.edit().putLong("last_recovery_at_ms", nowMillis).apply();
                LinkedHashMap linkedMap = MapsKt.linkedMapOf(new Pair[]{new Pair("feature", "android_webview_responsiveness"), new Pair("watchdog_policy_version", "android_webview_responsiveness_v1"), new Pair("error_class", "WebViewUnresponsive"), new Pair("reason", str), new Pair("gap_ms", Long.valueOf(j)), new Pair("consecutive_stale_ticks", Integer.valueOf(i))});
                // last_url is added only when the sanitizer returns a non-null URL.
                String strSanitizeUrl = UrlSanitizer.sanitizeUrl((String) this.currentUrl.invoke());
                if (strSanitizeUrl != null) {
                    linkedMap.put("last_url", strSanitizeUrl);
                }
                WebViewResponsivenessEvent webViewResponsivenessEvent = new WebViewResponsivenessEvent("webview_unresponsive", linkedMap);
                this.onReport.invoke(webViewResponsivenessEvent);
                // onRecover receives the same reason string that the event carries.
                this.onRecover.invoke(str);
            }
        }
    }

    /**
     * Requires the current epoch, active monitoring and armed. Any earlier check task is cancelled
     * first, so only one is pending.
     */
    public final void scheduleTimeoutCheck(long generation) {
        if (generation == this.epoch && shouldMonitor()) {
            if (!this.armed) {
                return;
            }
            ScheduledTask scheduledTask = this.timeoutTask;
            if (scheduledTask != null) {
                scheduledTask.cancel();
            }
            this.timeoutTask = this.scheduler.scheduleTask(8000L, new TimeoutTask(generation, this, 0));
        }
    }

    public final void scheduleProbe(long j, BridgeTask bridgeTask) {
        if (j == this.epoch) {
            // Only one probe is outstanding at a time. A call made while pendingProbeId is set
            // does nothing, and the bridgeTask passed with it is dropped.
            if (!shouldMonitor() || !this.armed || this.pendingProbeId != null) {
                return;
            }
            // Each probe takes a new id from probeCounter, which lets ProbeResultTask ignore
            // answers to earlier probes.
            long j2 = this.probeCounter + 1;
            this.probeCounter = j2;
            this.pendingProbeId = Long.valueOf(j2);
            ScheduledTask scheduledTask = this.probeTask;
            if (scheduledTask != null) {
                scheduledTask.cancel();
            }
            this.probeTask = this.scheduler.scheduleTask(4000L, new ProbeTimeoutTask(1, this, j, j2));
            ProbeResultTask probeResultTask = new ProbeResultTask(this, j, j2, bridgeTask);

            MainActivity mainActivity = this.handler.activity;
            WebView webView = mainActivity.webView;
            if (webView == null) {
                // An unset webView aborts with an exception after pendingProbeId and the 4000 ms
                // task have already been set.
                CrashUtils.throwUninitialized("webView");
                throw null;
            }
            // "void 0" evaluates to undefined with no side effects, so any answer only shows that
            // the page's JavaScript thread is running. The callback wraps the ProbeResultTask
            // built above.
            webView.evaluateJavascript("void 0", new WebResultCallback(1, probeResultTask));
        }
    }

    /**
     * Cancels and clears the three scheduled tasks, and leaves epoch, pendingProbeId and
     * staleTicks as they are.
     */
    public final void cancelTasks() {
        ScheduledTask scheduledTask = this.checkTask;
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        this.checkTask = null;
        ScheduledTask scheduledTask2 = this.probeTask;
        if (scheduledTask2 != null) {
            scheduledTask2.cancel();
        }
        this.probeTask = null;
        ScheduledTask scheduledTask3 = this.timeoutTask;
        if (scheduledTask3 != null) {
            scheduledTask3.cancel();
        }
        this.timeoutTask = null;
    }
}
