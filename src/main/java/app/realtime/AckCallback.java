/*
 * Handles the result of a script run in the WebView for one pending event, as passed to
 * evaluateJavascript by AckDispatch. The result is read only when no acknowledgement is required.
 * In that case WebViewBridge normalizes and parses the response, the sink's handlerReady flag is
 * set from whether the status equals "ok", and a "realtime_sink_nonblock_ack" event with eight
 * fields is tracked. When ackRequired is true the returned value is ignored.
 */
package app.realtime;

import android.webkit.ValueCallback;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AckCallback implements ValueCallback {
    public final boolean ackRequired;
    public final RealtimeSink bridge;
    public final PendingEvent pending;

    public AckCallback(boolean ackRequired, RealtimeSink sink, PendingEvent pendingEvent) {
        this.ackRequired = ackRequired;
        this.bridge = sink;
        this.pending = pendingEvent;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        boolean ackRequired = this.ackRequired;
        RealtimeSink sink = this.bridge;
        PendingEvent pendingEvent = this.pending;
        String response = (String) value;
        CrashUtils.checkParameterNotNull(sink, "this$0");
        CrashUtils.checkParameterNotNull(pendingEvent, "$pending");
        // With ackRequired set nothing runs here, so handlerReady keeps its value and no tracking
        // event is sent for that dispatch.
        if (!ackRequired) {
            sink.bridge.getClass();
            ChatAckDecision decision = WebViewBridge.parseAck(WebViewBridge.normalizeResponse(response));
            boolean success = CrashUtils.equalsNullSafe(decision.status, "ok");
            if (success) {
                // AckDispatch reads handlerReady under the same lock, so it is only written while
                // holding sink.lock.
                synchronized (sink.lock) {
                    sink.handlerReady = true;
                }
            } else {
                synchronized (sink.lock) {
                    sink.handlerReady = false;
                }
            }
            Pair[] params = new Pair[8];
            params[0] = new Pair("channel", pendingEvent.channel);
            params[1] = new Pair("session_id", pendingEvent.sessionId);
            params[2] = new Pair("event_type", pendingEvent.event.event);
            String eventId = pendingEvent.event.id;
            // A missing id, and likewise a missing ack code, is tracked as an empty string, so
            // each of the eight fields has a string value.
            if (eventId == null) {
                eventId = "";
            }
            params[3] = new Pair("event_id", eventId);
            params[4] = new Pair("success", String.valueOf(success));
            params[5] = new Pair("ack_status", decision.status);
            String ackCode = decision.code;
            if (ackCode == null) {
                ackCode = "";
            }
            params[6] = new Pair("ack_code", ackCode);
            params[7] = new Pair("ack_result", decision.raw);
            EventTracker.track("realtime_sink_nonblock_ack", MapsKt.mapOf(params));
        }
    }
}
