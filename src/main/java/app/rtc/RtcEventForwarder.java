package app.rtc;

import kotlin.jvm.functions.Function1;
import app.crash3.CrashUtils;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import app.webview2.BridgeTask;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;

/** Hands an event of the kind selected by {@code kind} to the call session. */
public final class RtcEventForwarder extends Lambda implements Function1 {
    public final int kind;

    public final RtcCallSession session;

    public final MotionSyncAnalyzer tokenStatus;

    public RtcEventForwarder(RtcCallSession session, MotionSyncAnalyzer tokenStatus, int kind) {
        super(1);
        this.kind = kind;
        this.session = session;
        this.tokenStatus = tokenStatus;
    }

    /**
     * The type of obj depends on kind: 0 takes a VisemeSequence, 1 a RemoteStreamStatus, anything
     * else a CallException. Any other type fails the cast. Each value is wrapped with the session
     * and tokenStatus in a BridgeTask tagged 4, 5 or 6 and dispatched. Unit is always returned.
     */
    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        MotionSyncAnalyzer tokenStatus = this.tokenStatus;
        RtcCallSession rtcCallSession = this.session;
        switch (this.kind) {
            case 0:
                VisemeSequence visemeSequence = (VisemeSequence) obj;
                CrashUtils.checkParameterNotNull(visemeSequence, "frame");
                rtcCallSession.runOnExecutor(new BridgeTask(rtcCallSession, tokenStatus, visemeSequence, 4));
                return unit;
            case 1:
                RemoteStreamStatus visemeResetReason = (RemoteStreamStatus) obj;
                CrashUtils.checkParameterNotNull(visemeResetReason, "reason");
                rtcCallSession.runOnExecutor(new BridgeTask(rtcCallSession, tokenStatus, visemeResetReason, 5));
                return unit;
            default:
                CallException callException = (CallException) obj;
                CrashUtils.checkParameterNotNull(callException, "error");
                rtcCallSession.runOnExecutor(new BridgeTask(rtcCallSession, tokenStatus, callException, 6));
                return unit;
        }
    }
}
