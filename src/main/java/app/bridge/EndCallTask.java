/*
 * Sends a VisemeReset carrying RemoteStreamStatus.ENDED for a given call session to a
 * NativeCallBridge. Both mode values take the same path.
 */
package app.bridge;

import app.crash3.CrashUtils;
import app.rtc.RemoteStreamStatus;
import app.rtc.RtcCallSession;
import app.rtc.VisemeReset;

public final class EndCallTask implements Runnable {
    public final int mode;
    public final NativeCallBridge owner;
    public final RtcCallSession call;

    public EndCallTask(NativeCallBridge navigationCallback, RtcCallSession rtcCallSession, int i) {
        this.mode = i;
        this.owner = navigationCallback;
        this.call = rtcCallSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RemoteStreamStatus remoteStreamStatus = RemoteStreamStatus.ENDED;
        RtcCallSession rtcCallSession = this.call;
        NativeCallBridge navigationCallback = this.owner;
        int i = this.mode;
        // Each branch null-checks the bridge and the session, then dispatches. The mode does not
        // change the outcome.
        switch (i) {
            case 0:
                CrashUtils.checkParameterNotNull(navigationCallback, "this$0");
                CrashUtils.checkParameterNotNull(rtcCallSession, "$current");
                // The session is passed with the event so the bridge can tie the reset to that
                // call.
                navigationCallback.dispatchCallEvent(new VisemeReset(remoteStreamStatus), rtcCallSession);
                return;
            default:
                CrashUtils.checkParameterNotNull(navigationCallback, "this$0");
                CrashUtils.checkParameterNotNull(rtcCallSession, "$current");
                navigationCallback.dispatchCallEvent(new VisemeReset(remoteStreamStatus), rtcCallSession);
                return;
        }
    }
}
