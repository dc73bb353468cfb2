/*
 * Takes the string the page's script hands back from evaluateJavascript and turns it into an
 * acknowledgement decision. It reports that decision to the owning sink for the pending event and
 * its sequence number. When the status is fatal, it also asks the sink to check whether a reset is
 * needed.
 */
package app.realtime;

import android.webkit.ValueCallback;

import app.crash3.CrashUtils;

public final class AckCallback2 implements ValueCallback {
    public final RealtimeSink owner;
    public final PendingEvent pending;
    public final Long sequence;

    public AckCallback2(RealtimeSink realtimeSink, PendingEvent pendingEvent, Long l) {
        this.owner = realtimeSink;
        this.pending = pendingEvent;
        this.sequence = l;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        RealtimeSink realtimeSink = this.owner;
        CrashUtils.checkParameterNotNull(realtimeSink, "this$0");
        PendingEvent pendingEvent = this.pending;
        CrashUtils.checkParameterNotNull(pendingEvent, "$pending");
        // The reply is unwrapped before parsing. Only status "ok" counts as success, and the
        // capped raw text goes to onAck with it.
        ChatAckDecision chatAckDecision = WebViewBridge.parseAck(WebViewBridge.normalizeResponse(str));
        String status = chatAckDecision.status;
        boolean zEquals = CrashUtils.equalsNullSafe(status, "ok");
        Long l = this.sequence;
        CrashUtils.checkNotNull(l);
        realtimeSink.onAck(pendingEvent, l, zEquals, chatAckDecision.raw);
        if (CrashUtils.equalsNullSafe(status, "fatal")) {
            realtimeSink.checkResetNeeded(pendingEvent.channel, pendingEvent.sessionId, "fatal");
        }
    }
}
