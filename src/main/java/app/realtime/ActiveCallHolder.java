package app.realtime;

import app.calls.CallHandle;
import app.crash3.CrashUtils;
import app.eventsource.VideoCaptureProfile;
import app.http.CallExperience;

public final class ActiveCallHolder implements NavigationCallback {

    public VideoCaptureProfile call;

    public final SseDedupStore dedupStore;

    public ActiveCallHolder(CallExperience client, SseDedupStore dedupStore) {
        this.dedupStore = dedupStore;
    }

    /**
     * A held call is cancelled and the field cleared. If the call's callControl is null,
     * throwUninitialized is reached and the field stays set.
     */
    public final void cancelCall(String reason) {
        VideoCaptureProfile call = this.call;
        if (call != null) {
            CallHandle callControl = call.callControl;
            if (callControl != null) {
                callControl.cancel();
            } else {
                CrashUtils.throwUninitialized("call");
                throw null;
            }
        }
        this.call = null;
    }
}
