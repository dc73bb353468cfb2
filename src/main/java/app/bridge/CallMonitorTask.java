/*
 * Checks one RtcCallSession, with the mode choosing the check. Mode 0 hops onto the session's
 * executor and reruns as mode 1. Mode 1 reports the first applied motion-sync input once. Mode 2
 * fails the call with an answer timeout. Other modes publish the current audio amplitude, report
 * the first remote lip-sync amplitude once, and emit a motion-sync health event no more than once
 * per 30000 ms. Session flags (audioActive, remoteAudioEnabled, lastEventAtMs) keep the one-shot
 * and throttled reports from repeating.
 */
package app.bridge;

import android.os.SystemClock;

import app.rtc.Amplitude;
import app.rtc.RtcCallSession;
import app.rtc.RtcClient;
import app.rtc.VolcRtcAudioLevels;
import app.update.Analytics;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CallMonitorTask extends Lambda implements Function0 {
    public final int mode;
    public final RtcCallSession call;

    public CallMonitorTask(RtcCallSession rtcCallSession, int i) {
        super(0);
        this.mode = i;
        this.call = rtcCallSession;
    }

    @Override // functions.Callback
    public final Object invoke() {
        Object unit = Unit.INSTANCE;
        // Every mode ends in checkCallState, and the result is always Unit.
        switch (this.mode) {
            case 0:
                checkCallState();
                return unit;
            case 1:
                checkCallState();
                return unit;
            case 2:
                checkCallState();
                return unit;
            default:
                checkCallState();
                return unit;
        }
    }

    public final void checkCallState() {
        switch (this.mode) {
            case 0: {
                RtcCallSession session = this.call;
                // Only mode 0 tolerates a null session. It queues a mode 1 task so the session
                // state is read on the session's executor.
                if (session != null) {
                    session.runOnExecutor(new CallMonitorTask(session, 1));
                    return;
                }
                return;
            }
            case 1: {
                RtcCallSession session = this.call;
                // audioActive is set once the first apply has been reported, so later runs return
                // at once.
                if (session.audioActive) {
                    return;
                }
                MotionSyncAnalyzer analyzer = session.rtcEngine;
                if (analyzer == null) {
                    return;
                }
                // A null start time means no input has been applied yet, and the check simply
                // waits for a later run.
                Long motionStartedAt = ((MotionSyncAnalyzer) analyzer).snapshot().firstInputUptimeMs;
                if (motionStartedAt != null) {
                    long startedAtMs = motionStartedAt.longValue();
                    session.audioActive = true;
                    // Elapsed time is now minus the start, clamped to at least 0. For example, a
                    // start of 10000 and now of 10250 report 250.
                    session.emitMotionSyncEvent("motion_sync_first_apply", new Pair("live2d_motion_sync_first_apply_ms", Analytics.coerceAtLeast(SystemClock.elapsedRealtime() - startedAtMs, 0L)));
                    return;
                }
                return;
            }
            case 2: {
                RtcCallSession session = this.call;
                // The timeout is reported only when the call has not ended, answerGate is set, the
                // call has not started, and the remote side has joined.
                if (session.ended || !session.answerGate || session.started || !session.remoteJoined) {
                    return;
                }
                // The same elapsed value is reported as both elapsed_ms and ready_to_answer_ms.
                long elapsed = RtcCallSession.elapsedSinceStart(session, session.reconnectDelayMs);
                session.emitEvent(RtcCallSession.buildEvent("rtc_answer_timeout", new Pair("ok", Boolean.FALSE), new Pair("call_id", session.callId), new Pair("fail_reason", "answer_timeout"), new Pair("elapsed_ms", Long.valueOf(elapsed)), new Pair("ready_to_answer_ms", Long.valueOf(elapsed)), new Pair("answer_timeout_ms", this.call.timeoutMillis)));
                // The timeout event is emitted before the call is failed, so it precedes whatever
                // the failure triggers.
                this.call.failWithError("RTC_ANSWER_TIMEOUT", "Timed out waiting for RTC answered frame", "answer_timeout", true);
                return;
            }
            default: {
                RtcCallSession session = this.call;
                if (session.ended) {
                    return;
                }
                VolcRtcAudioLevels levels = ((RtcClient) session.transport).metrics;
                // The louder of the local and remote levels is scaled by 255 and passed through
                // clampToUnit. For example, local 51 and remote 102 give 0.4.
                float maxLevel = Math.max(levels.localLinearVolume, levels.remoteLinearVolume) / 255.0f;
                session.dispatchEvent(new Amplitude(Analytics.clampToUnit(maxLevel)));
                long now = SystemClock.elapsedRealtime();
                // The first-amplitude report needs a positive heartbeatIntervalMs, no earlier
                // report, remote volume above 0, and a remoteUpdateSequence past turnStartedMs.
                // Setting remoteAudioEnabled makes it fire once.
                if (session.heartbeatIntervalMs > 0 && !session.remoteAudioEnabled && levels.remoteLinearVolume > 0 && levels.remoteUpdateSequence > session.turnStartedMs) {
                    session.remoteAudioEnabled = true;
                    session.emitEvent(RtcCallSession.buildEvent("rtc_lipsync_first_amplitude", new Pair("rtc_tts_index", session.ttsCount), new Pair("rtc_lipsync_first_amplitude_ms", RtcCallSession.elapsedSince(session.heartbeatIntervalMs, levels.remoteUpdatedAtUptimeMs)), new Pair("rtc_remote_level", Integer.valueOf(levels.remoteLinearVolume))));
                }
                // The health event needs rtcEngine and at least 30000 ms since lastEventAtMs.
                // lastEventAtMs is updated before emitting, which starts the next window.
                if (session.rtcEngine == null || now - session.lastEventAtMs < 30000) {
                    return;
                }
                session.lastEventAtMs = now;
                session.emitMotionSyncEvent("motion_sync_health");
                return;
            }
        }
    }
}
