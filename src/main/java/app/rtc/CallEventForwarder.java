/*
 * One Function1 whose variant decides which session callback it stands for. Variants 0 to 3
 * null-check their typed argument and post an RtcCallbackTask, tagged 6 to 9, onto the
 * RtcCallSession executor. Every other variant unwraps an Outcome and passes its value to
 * handlePayload, which switches on variant again. There, variant 4 closes the control client's
 * session and variant 5 posts task 12. Any higher value feeds remote PCM frames into the
 * MotionSyncAnalyzer held in pendingRoute, updating its counters under the analyzer lock and
 * scheduling at most one pending task.
 */
package app.rtc;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function1;
import androidx.activity.p_2;
import app.crash3.CrashUtils;
import app.webview2.RtcCallbackTask;
import kotlin.jvm.internal.Lambda;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import org.json.JSONObject;
import kotlin.Unit;

public final class CallEventForwarder extends Lambda implements Function1 {
    /**
     * Variants 0 to 5 have their own branches; any other value takes the default remote PCM path.
     */
    public final int variant;
    public final RtcCallSession controller;

    public CallEventForwarder(RtcCallSession rtcCallSession, int variant) {
        super(1);
        this.variant = variant;
        this.controller = rtcCallSession;
    }

    @Override
    public final Object invoke(Object obj) {
        // Every branch returns Unit, so callers get only the side effect.
        Unit done = Unit.INSTANCE;
        RtcCallSession rtcCallSession = this.controller;
        switch (this.variant) {
            // Variants 0 to 3 never act on the calling thread. They post the argument to the
            // session executor, and each posted task carries a distinct tag (6, 7, 8 or 9).
            case 0: {
                RtcException rtcException = (RtcException) obj;
                CrashUtils.checkParameterNotNull(rtcException, "error");
                rtcCallSession.runOnExecutor(new RtcCallbackTask(rtcCallSession, 6, rtcException));
                break;
            }
            case 1: {
                RtcRemoteAudioInfo rtcRemoteAudioInfo = (RtcRemoteAudioInfo) obj;
                CrashUtils.checkParameterNotNull(rtcRemoteAudioInfo, "info");
                rtcCallSession.runOnExecutor(new RtcCallbackTask(rtcCallSession, 7, rtcRemoteAudioInfo));
                break;
            }
            case 2: {
                RoomEvent roomEvent = (RoomEvent) obj;
                CrashUtils.checkParameterNotNull(roomEvent, "event");
                rtcCallSession.runOnExecutor(new RtcCallbackTask(rtcCallSession, 8, roomEvent));
                break;
            }
            case 3: {
                JSONObject data = (JSONObject) obj;
                CrashUtils.checkParameterNotNull(data, "data");
                rtcCallSession.runOnExecutor(new RtcCallbackTask(rtcCallSession, 9, data));
                break;
            }
            // Variants 4, 5 and default share the same unwrapping; the real difference lies in
            // handlePayload.
            case 4:
                handlePayload(((Outcome) obj).value);
                break;
            case 5:
                handlePayload(((Outcome) obj).value);
                break;
            default:
                handlePayload(((Outcome) obj).value);
                break;
        }
        return done;
    }

    public final void handlePayload(Object obj) {
        switch (this.variant) {
            case 4:
                ((RealtimeControlClient) this.controller.controlClient).closeSession();
                break;
            case 5: {
                RtcCallSession rtcCallSession = this.controller;
                // In this call the payload comes first and the session last, the reverse of the
                // order used in invoke.
                rtcCallSession.runOnExecutor(new RtcCallbackTask(obj, 12, rtcCallSession));
                break;
            }
            default:
                // When pendingRoute holds no analyzer, the frame or error is dropped without any
                // report.
                Object motionSyncAnalyzing = this.controller.pendingRoute.get();
                if (motionSyncAnalyzing != null) {
                    MotionSyncAnalyzer analyzer = (MotionSyncAnalyzer) motionSyncAnalyzing;
                    // The code treats a null exceptionOf result as success and casts the payload
                    // to a frame.
                    Throwable error = Outcome.exceptionOf(obj);
                    if (error == null) {
                        NativeRemotePcmFrame nativeRemotePcmFrame = (NativeRemotePcmFrame) obj;
                        // Viseme analysis only accepts non-empty 48 kHz frames.
                        if (nativeRemotePcmFrame.sampleRateHz != 48000 || nativeRemotePcmFrame.samples.length == 0) {
                            // A frame that is not at 48000 Hz, or that has no samples, is reported
                            // through the analyzer executor with tag 14. That is the same route
                            // failed Outcomes take below.
                            CallException callException = new CallException("MOTION_SYNC_PCM_FORMAT_INVALID", "Native viseme requires non-empty 48000Hz mono PCM16");
                            analyzer.executor.execute(new p_2(analyzer, 14, callException));
                        } else {
                            // Carries the generation read under the lock out to the scheduled
                            // task.
                            Ref.LongRef generationRef = new Ref.LongRef();
                            boolean shouldSchedule;
                            // Counters, the first timestamp and the pending flag are all updated
                            // under analyzer.lock, so concurrent frames see a consistent state.
                            synchronized (analyzer.lock) {
                                // An inactive analyzer discards the frame, and returning here also
                                // skips scheduling.
                                if (!analyzer.active) {
                                    return;
                                }
                                analyzer.frameCount += 1L;
                                // Only the first frame sets lastTimestamp, so later frames leave
                                // the start time unchanged.
                                if (analyzer.lastTimestamp == null) {
                                    analyzer.lastTimestamp = nativeRemotePcmFrame.receivedAtUptimeMs;
                                }
                                analyzer.warmupCount += (long) analyzer.counter.feed(nativeRemotePcmFrame.samples);
                                // Math.max keeps sampleCount from ever decreasing, even if the
                                // counter's total becomes smaller.
                                analyzer.sampleCount = Math.max(analyzer.sampleCount, analyzer.counter.totalSamples);
                                // Only the frame that finds hasPending false schedules a task.
                                // Later frames just accumulate while the flag stays set.
                                shouldSchedule = !analyzer.hasPending;
                                if (shouldSchedule) {
                                    analyzer.hasPending = true;
                                }
                                generationRef.element = analyzer.generation;
                            }
                            if (shouldSchedule) {
                                // The task is posted after the lock is released, so the executor
                                // call never runs while holding it.
                                analyzer.executor.execute(new p_2(analyzer, 15, generationRef));
                            }
                        }
                    } else {
                        // Any other failure is wrapped with the same format code. For example, an
                        // exception with a null message is reported as "Remote PCM frame failed".
                        CallException callException2 = error instanceof CallException ? (CallException) error : null;
                        if (callException2 == null) {
                            String message = error.getMessage();
                            if (message == null) {
                                message = "Remote PCM frame failed";
                            }
                            callException2 = new CallException("MOTION_SYNC_PCM_FORMAT_INVALID", message);
                        }
                        analyzer.executor.execute(new p_2(analyzer, 14, callException2));
                    }
                }
                break;
        }
    }
}
