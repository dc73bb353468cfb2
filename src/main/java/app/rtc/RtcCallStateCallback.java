/*
 * Function1 that turns a leave outcome into teardown: it unwraps Outcome.value and posts a kind 0
 * RtcCallEndTask through runOnExecutor, carrying the stored reason and notifyRemote flag.
 */
package app.rtc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
public final class RtcCallStateCallback extends Lambda implements Function1 {
    public final RtcCallSession callManager;
    public final String reason;
    public final boolean notifyRemote;

    public RtcCallStateCallback(RtcCallSession session, String reason, boolean notifyRemote) {
        super(1);
        this.callManager = session;
        this.reason = reason;
        this.notifyRemote = notifyRemote;
    }

    @Override
    public final Object invoke(Object p0) {
        Object result = ((Outcome) p0).value;
        this.callManager.runOnExecutor(new RtcCallEndTask(this.callManager, this.reason, this.notifyRemote, result));
        return Unit.INSTANCE;
    }
}
