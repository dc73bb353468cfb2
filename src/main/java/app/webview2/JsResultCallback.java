/*
 * Receives the string result of a JavaScript evaluation and acts on it by kind. Kind 0 decides a
 * back press: a page answer of handled ends the navigation, and anything else passes the press to
 * the activity's native back handling. Kind 1 completes a handler-readiness probe for a realtime
 * sink. Under the sink's lock it records the outcome and adjusts the backoff; after the lock is
 * released it flushes buffered events, schedules another probe, or reports a metric.
 */
package app.webview2;

import android.webkit.ValueCallback;

import app.crash3.CrashUtils;
import app.realtime.PendingEvent;
import app.realtime.RealtimeSink;
import app.realtime.WebViewBridge;
import com.solmerel.isle.MainActivity;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class JsResultCallback implements ValueCallback {
    public final int kind;
    public final long seq;
    public final Object target;

    public JsResultCallback(long seq, MainActivity activity) {
        this.kind = 0;
        this.seq = seq;
        this.target = activity;
    }

    public JsResultCallback(RealtimeSink sink, long seq) {
        this.kind = 1;
        this.target = sink;
        this.seq = seq;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        int i = this.kind;
        long j = this.seq;
        Object obj2 = this.target;
        String str = (String) obj;
        switch (i) {
            case 0:
                MainActivity activity = (MainActivity) obj2;
                CrashUtils.checkParameterNotNull(activity, "this$0");
                // Unlike DispatchTask, a result from an older request still clears the navigating
                // flag here, but takes no further action.
                if (j != activity.navigationSeq) {
                    activity.isNavigating = false;
                    return;
                }
                String str2 = null;
                if (str != null) {
                    // WebView evaluation results arrive JSON-encoded, so a string answer comes
                    // wrapped in quotes. Trimming and then removing one surrounding pair of quotes
                    // leaves the bare word handled. A null result stays null and falls through to
                    // native back handling.
                    String obj3 = StringsKt.trim((CharSequence) str).toString();
                    if (obj3 != null) {
                        str2 = StringsKt.removeSurrounding(obj3, (CharSequence) "\"");
                    }
                }
                if (CrashUtils.equalsNullSafe(str2, "handled")) {
                    activity.isNavigating = false;
                    return;
                } else {
                    activity.handleBackNavigation();
                    return;
                }
            default:
                RealtimeSink sink = (RealtimeSink) obj2;
                long j2 = j;
                String str3 = str;
                CrashUtils.checkParameterNotNull(sink, "this$0");
                sink.bridge.getClass();
                // The probe counts as successful only when the normalized response equals the
                // string 1; any other answer, including null, is treated as a failure.
                boolean equalsNullSafe = CrashUtils.equalsNullSafe(WebViewBridge.normalizeResponse(str3), "1");
                int i2 = 0;
                String str4 = null;
                String str5 = null;
                boolean z2;
                synchronized (sink.lock) {
                    // The sequence check, the flag resets and the backoff change happen together
                    // under the lock, so a newer probe started in the meantime is not overwritten
                    // by this stale result.
                    if (j2 != sink.probeSeq) {
                        return;
                    }
                    sink.handlerReady = equalsNullSafe;
                    sink.probeInFlight = false;
                    sink.probeQueued = false;
                    sink.probeSinceMs = 0L;
                    if (equalsNullSafe) {
                        sink.probeBackoffMs = 100L;
                        sink.stateReason = 0;
                    } else {
                        // Double the probe backoff up to 2s; after three failed probes with queued events, request a reload
                        long j3 = 2000;
                        // Worked example starting from the 100 ms reset value: successive failures
                        // give 200, 400, 800 and 1600 ms, then 2000 ms for every later failure.
                        sink.probeBackoffMs = RangesKt.coerceAtMost(sink.probeBackoffMs * 2, j3);
                        if (!sink.buffer.isEmpty()) {
                            // stateReason counts consecutive failed probes while events are
                            // waiting in the buffer. On the third such failure it captures the
                            // channel and session id of the oldest event and resets the count to
                            // zero.
                            int i3 = sink.stateReason + 1;
                            sink.stateReason = i3;
                            if (i3 >= 3) {
                                PendingEvent pendingEvent = (PendingEvent) sink.buffer.peekFirst();
                                String str6 = pendingEvent != null ? pendingEvent.channel : null;
                                str5 = pendingEvent != null ? pendingEvent.sessionId : null;
                                sink.stateReason = 0;
                                i2 = 1;
                                str4 = str6;
                            }
                        }
                    }
                    z2 = !sink.buffer.isEmpty();
                }
                // Flush, retry scheduling and the metric call all run after the lock is released.
                // A failed probe with an empty buffer schedules no retry.
                if (equalsNullSafe) {
                    sink.flush();
                } else if (z2) {
                    sink.scheduleProbeRetry(sink.probeBackoffMs);
                }
                if (i2 != 0) {
                    sink.metrics.invoke("no_handler_probe", str4, str5);
                }
                return;
        }
    }
}
