/*
 * Runs one delivery of a pending event to the WebView. When an acknowledgement is required, it
 * first checks under the sink lock that the page and handler are ready, that deadlineMs still
 * equals the sink's readyAtMs, and that the sink's bridge still holds the same WebView. If any
 * check fails, the event is dropped without tracking. Otherwise it trims the event data by age,
 * writes the data into the payload and rebuilds the script. The script is then evaluated with an
 * AckCallback that carries the same flag, sink and event. Any exception tracks a failed
 * "realtime_sink_nonblock_ack".
 */
package app.realtime;

import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONObject;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class AckDispatch implements Runnable {
    public final boolean ackRequired;
    public final RealtimeSink bridge;
    public final PendingEvent pending;
    public final Long sentAtMs;
    public final JSONObject payload;
    public final String js;
    public final WebView webView;
    public final Long deadlineMs;

    public AckDispatch(boolean ackRequired, RealtimeSink sink, PendingEvent pendingEvent, Long sentAtMs, JSONObject payload, String js, WebView webView, Long deadlineMs) {
        this.ackRequired = ackRequired;
        this.bridge = sink;
        this.pending = pendingEvent;
        this.sentAtMs = sentAtMs;
        this.payload = payload;
        this.js = js;
        this.webView = webView;
        this.deadlineMs = deadlineMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean ackRequired = this.ackRequired;
        RealtimeSink sink = this.bridge;
        PendingEvent pendingEvent = this.pending;
        Long sentAtMs = this.sentAtMs;
        JSONObject payload = this.payload;
        String js = this.js;
        WebView webView = this.webView;
        Long deadlineMs = this.deadlineMs;
        // 1 means go ahead; the locked block sets it to 0 when the sink is no longer in the state
        // this dispatch was built for.
        int sinkCircuitState = 1;
        CrashUtils.checkParameterNotNull(sink, "this$0");
        CrashUtils.checkParameterNotNull(pendingEvent, "$pending");
        CrashUtils.checkParameterNotNull(js, "$js");
        CrashUtils.checkParameterNotNull(webView, "$webView");
        try {
            if (ackRequired) {
                Object sinkLock = sink.lock;
                synchronized (sinkLock) {
                    // attachWebView and detachWebView both increment readyAtMs, so a dispatch
                    // built before either call is dropped. For example, a dispatch built with
                    // deadlineMs 4 that runs after one attach sees readyAtMs 5.
                    if (!sink.pageReady || !sink.handlerReady || deadlineMs == null || deadlineMs.longValue() != sink.readyAtMs) {
                        sinkCircuitState = 0;
                    } else {
                        WebView currentWebView = sink.bridge.getWebView();
                        // This is a reference comparison, so a different WebView instance fails
                        // the check even if it shows the same page.
                        if (currentWebView != webView) {
                            sinkCircuitState = 0;
                        }
                    }
                }
                if (sinkCircuitState == 0) {
                    return;
                }
                String data = pendingEvent.event.data;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Age is floored at 0. For example, sent at 1 000 and run at 1 250 gives 250 ms. A
                // null sentAtMs throws here and ends up in the catch below. A null result from
                // trimEntriesByAge drops the event.
                data = RealtimeSink.trimEntriesByAge(RangesKt.coerceAtLeast(elapsedRealtime - sentAtMs.longValue(), 0L), data);
                if (data == null) {
                    return;
                }
                WebViewBridge webViewBridge = sink.bridge;
                // JSONObject.put returns the same object, so the caller's payload is changed in
                // place before the script is rebuilt from it.
                JSONObject updatedPayload = payload.put("data", data);
                CrashUtils.checkExpressionValueIsNotNull(updatedPayload, "put(...)");
                webViewBridge.getClass();
                js = WebViewBridge.buildInvokeScript(updatedPayload);
            }
            // Without an acknowledgement requirement, the js string passed in is evaluated as
            // given, with no readiness check or trimming.
            webView.evaluateJavascript(js, new AckCallback(ackRequired, sink, pendingEvent));
        } catch (Exception e) {
            // Only the non-ack path clears handlerReady here, matching AckCallback, which updates
            // the flag only in that path.
            if (!ackRequired) {
                synchronized (sink.lock) {
                    sink.handlerReady = false;
                }
            }
            Pair[] params = new Pair[8];
            params[0] = new Pair("channel", pendingEvent.channel);
            params[1] = new Pair("session_id", pendingEvent.sessionId);
            params[2] = new Pair("event_type", pendingEvent.event.event);
            String eventId = pendingEvent.event.id;
            params[3] = new Pair("event_id", eventId != null ? eventId : "");
            params[4] = new Pair("success", "false");
            params[5] = new Pair("ack_status", "exception");
            params[6] = new Pair("ack_code", "");
            params[7] = new Pair("ack_result", "exception");
            EventTracker.track("realtime_sink_nonblock_ack", MapsKt.mapOf(params));
        }
    }
}
