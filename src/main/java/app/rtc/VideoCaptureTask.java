/*
 * Asks the realtime control channel to start an observed video capture. When the session is in
 * video mode and live, it sends JSON with the action's observe key, the capture id and a 10000 ms
 * limit, then wraps the reply in an Outcome; otherwise it returns an Outcome holding an
 * IllegalStateException failure.
 */
package app.rtc;

import kotlin.text.StringsKt;
import java.util.concurrent.Callable;
import app.crash3.CrashUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoCaptureTask implements Callable {
    public final RtcCallSession owner;
    public final ObserveAction action;
    public final String captureId;
    public final int maxDurationMs;

    public VideoCaptureTask(RtcCallSession owner, ObserveAction action, String captureId) {
        this.owner = owner;
        this.action = action;
        this.captureId = captureId;
        // Fixed here and checked again in call(), which rejects any other value.
        this.maxDurationMs = 10000;
    }

    @Override
    public final Object call() throws JSONException {
        RtcCallSession owner = this.owner;
        ObserveAction action = this.action;
        String captureId = this.captureId;
        int maxDurationMs = this.maxDurationMs;
        Outcome result;
        // Session state is checked before the argument checks, so a blank captureId on an inactive
        // session yields a failure Outcome rather than an exception.
        if (owner.mediaMode == MediaMode.VIDEO && !owner.ended && owner.remoteJoined && owner.started) {
            RealtimeControlClient controlClient = owner.controlClient;
            if (StringsKt.isBlank(captureId)) {
                throw new IllegalArgumentException("captureId must not be blank".toString());
            }
            if (maxDurationMs != 10000) {
                throw new IllegalArgumentException("maxDurationMs must be 10000".toString());
            }
            Object response;
            // Building and sending the message under the control client's lock serializes them
            // with other holders of that lock.
            synchronized (controlClient.lock) {
                JSONObject message = new JSONObject().put("type", action.observeKey).put("capture_id", captureId).put("max_duration_ms", maxDurationMs);
                response = controlClient.sendControl(message);
            }
            result = new Outcome(response);
        } else {
            kotlin.Result.Failure failure = CrashUtils.toFailure(new IllegalStateException("Native RTC video is not connected"));
            result = new Outcome(failure);
        }
        return result;
    }
}
