/*
 * A one-argument callback that carries a call's start parameters and, when invoked with an
 * Outcome, hands that Outcome's value together with those parameters to a new RtcCallStartTask
 * queued on the session's worker executor. Nothing runs on the calling thread beyond the cast and
 * the queueing, and the callback always returns Unit.
 */
package app.rtc;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class AudioFrameUploadTask extends Lambda implements Function1 {
    public final RtcCallSession session;
    public final String sessionId;
    public final MediaMode mediaMode;
    public final String callId;

    public final String direction;

    public final String inviteId;

    public final String callerInfo;
    public final CallExperience callExperience;
    public final CallSettings callSettings;

    public AudioFrameUploadTask(final CallExperience callExperience, final RtcCallSession session, final MediaMode mediaMode, final CallSettings callSettings, final String sessionId, final String callId, final String direction, final String inviteId, final String callerInfo) {
        super(1);
        this.session = session;
        this.sessionId = sessionId;
        this.mediaMode = mediaMode;
        this.callId = callId;
        this.direction = direction;
        this.inviteId = inviteId;
        this.callerInfo = callerInfo;
        this.callExperience = callExperience;
        this.callSettings = callSettings;
    }

    @Override
    public final Object invoke(final Object o) {
        // An argument that is not an Outcome throws ClassCastException here, before anything is
        // queued.
        final Object value = ((Outcome) o).value;
        final RtcCallSession session = this.session;
        // If the worker executor rejects the task, the start task never runs.
        session.runOnExecutor(new RtcCallStartTask(session, value, sessionId, mediaMode, callId, direction, inviteId, callerInfo, callExperience, callSettings));
        return Unit.INSTANCE;
    }
}
