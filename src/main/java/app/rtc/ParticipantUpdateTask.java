/*
 * Runnable that acts on an RtcClient according to kind: 0 calls disableAudioFrameCallback2 with a
 * new empty list, and any other value posts a TimeoutCheckTask with code 3 through the client's
 * runOnExecutor.
 */
package app.rtc;

import java.util.ArrayList;

public final class ParticipantUpdateTask implements Runnable {
    public final int kind;
    public final RtcClient owner;

    public ParticipantUpdateTask(RtcClient rtcClient, int kind) {
        this.kind = kind;
        this.owner = rtcClient;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        RtcClient rtcClient = this.owner;
        switch (kind) {
            case 0:
                rtcClient.disableAudioFrameCallback2(new ArrayList<>());
                return;
            default:
                rtcClient.runOnExecutor(new TimeoutCheckTask(rtcClient, 3));
                return;
        }
    }
}
