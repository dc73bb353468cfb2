/*
 * Deferred task, run through the client's executor, that reports one engine connection-state
 * change as an rtc_connection_state event with a state label and the numeric reason.
 */
package app.rtc;

import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.type.ConnectionState;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.util.HashUtil;

public final class ConnectionStateTask extends Lambda implements Function0 {
    public final int state;
    public final RtcClient client;
    public final int reason;

    public ConnectionStateTask(int i, RtcClient rtcClient, int i2) {
        super(0);
        this.state = i;
        this.client = rtcClient;
        this.reason = i2;
    }

    @Override
    public final Object invoke() {
        // A known id prints as its ConnectionState name. An id that fromId does not recognise
        // falls back to a label built from "state_" and the raw number, so the event never carries
        // a null state.
        ConnectionState connectionStateFromId = ConnectionState.fromId(this.state);
        String stateName = connectionStateFromId != null ? connectionStateFromId.name() : null;
        if (stateName == null) {
            stateName = HashUtil.concat("state_", this.state);
        }
        CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
        RtcClient rtcClient = this.client;
        Pair[] keyValueArr = new Pair[2];
        keyValueArr[0] = new Pair("rtc_connection_state", stateName);
        Integer reasonValue = this.reason;
        keyValueArr[1] = new Pair("rtc_connection_reason", reasonValue);
        rtcClient.emitEvent("rtc_connection_state", keyValueArr);
        return Unit.INSTANCE;
    }
}
