/*
 * Runs one of three operations as a Callable, chosen by the kind fixed at construction: kind 0
 * enables viseme motion sync on an RtcCallSession for a profile, kind 1 installs a remote-PCM sink
 * on an RtcClient and turns on remote audio frame callbacks, and any other kind switches the
 * client's audio route by name. owner and extra are untyped and cast per kind, so callers must
 * pair each kind with matching types. Failures come back as returned error objects rather than
 * thrown exceptions, and null means success for kinds 0 and 1, while the route kind returns a
 * Boolean.
 */
package app.rtc;

import kotlin.text.StringsKt;
import android.os.SystemClock;

import kotlin.jvm.functions.Function1;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.CameraId;
import app.crash3.CrashUtils;
import app.util.HashUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class CallStateTask implements Callable {
    /**
     * Selects the branch in call(): 0, 1, or any other value for the route change.
     */
    public final int kind;
    public final Object owner;
    /**
     * Per-kind argument: a VisemeAnalysisProfile, a Function1 sink, or a route name String.
     */
    public final Object extra;

    public CallStateTask(Object owner, int kind, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final Object call() {
        AudioRoute audioRoute = null;
        boolean z = false;
        switch (this.kind) {
            case 0: {
                RtcCallSession session = (RtcCallSession) this.owner;
                VisemeAnalysisProfile profile = (VisemeAnalysisProfile) this.extra;
                // Guards run in a fixed order, so the first unmet condition decides the error
                // code: call liveness, then video plus the Boolean from session.clock, then the
                // PCM observer prepared earlier.
                if (session.ended || !session.remoteJoined || !session.started) {
                    return new NativeRtcCallSessionError("NATIVE_RTC_NOT_ACTIVE", "Native RTC call is not active");
                }
                if (!session.videoEnabled || !((Boolean) session.clock.invoke()).booleanValue()) {
                    return new NativeRtcCallSessionError("NATIVE_VISEME_UNAVAILABLE", "Native viseme is unavailable for this call");
                }
                if (!session.pcmCaptureEnabled) {
                    return new NativeRtcCallSessionError("MOTION_SYNC_PCM_OBSERVER_FAILED", "Native viseme PCM observer was not prepared before audio activation");
                }
                // The analyzer is rebuilt only when the requested profile differs from the active
                // one or none is attached, so asking again with the same profile returns null
                // without changing anything.
                if (!CrashUtils.equalsNullSafe(session.activeRoute, profile) || session.rtcEngine == null) {
                    session.setState(RemoteStreamStatus.DISABLED);
                    MotionSyncAnalyzer analyzer = (MotionSyncAnalyzer) session.analyzerFactory.invoke();
                    MotionSyncAnalyzer motionSyncAnalyzer = (MotionSyncAnalyzer) analyzer;
                    // Callbacks are wired before start so they are in place while start runs, with
                    // RtcEventForwarder variants 0, 1 and 2 bound to started, stopped and aborted.
                    motionSyncAnalyzer.onStarted = new RtcEventForwarder(session, analyzer, 0);
                    motionSyncAnalyzer.onStopped = new RtcEventForwarder(session, analyzer, 1);
                    motionSyncAnalyzer.onAborted = new RtcEventForwarder(session, analyzer, 2);
                    try {
                        motionSyncAnalyzer.start(profile);
                    } catch (CallFailureException callFailureException) {
                        // On a start failure the analyzer is stopped with ERROR and the failure's
                        // code and message are returned; the session fields below stay unchanged,
                        // though the state was already set to DISABLED.
                        motionSyncAnalyzer.stop(RemoteStreamStatus.ERROR);
                        return new NativeRtcCallSessionError(callFailureException.code, callFailureException.message);
                    }
                    // Session fields are committed only after a successful start, and audioActive
                    // is reset to false for the new analyzer.
                    session.rtcEngine = analyzer;
                    session.activeRoute = profile;
                    session.pendingRoute.set(analyzer);
                    session.audioActive = false;
                    // Stamped with elapsedRealtime, which keeps counting through deep sleep.
                    session.lastEventAtMs = SystemClock.elapsedRealtime();
                    ((RtcClient) session.transport).setSessionId(session.remoteStreamId);
                    session.emitMotionSyncEvent("motion_sync_enabled");
                }
                return null;
            }
            case 1: {
                RtcClient rtcClient = (RtcClient) this.owner;
                Function1 sink = (Function1) this.extra;
                CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                RTCEngine rTCEngine = rtcClient.engine;
                // With no engine nothing can be registered, so the sink is not stored at all.
                if (rTCEngine == null) {
                    return new RtcException("MOTION_SYNC_UNAVAILABLE", "RTC engine is unavailable for remote PCM capture");
                }
                // The sink is stored under the client's lock before registration, so it is already
                // set once the observer goes live.
                synchronized (rtcClient.lock) {
                    rtcClient.pendingSink = sink;
                }
                // If callbacks are already enabled, this call only replaces the sink, and the
                // observer is not registered a second time.
                if (rtcClient.audioFrameCallbackEnabled) {
                    return null;
                }
                int registerResult = rTCEngine.registerAudioFrameObserver(rtcClient.audioObserver);
                // A negative engine result means failure: the stored sink is cleared so none
                // survives a failed setup, and the numeric result goes into the message.
                if (registerResult < 0) {
                    synchronized (rtcClient.lock) {
                        rtcClient.pendingSink = null;
                    }
                    return new RtcException("MOTION_SYNC_PCM_OBSERVER_FAILED", HashUtil.concat("registerAudioFrameObserver failed: ", registerResult));
                }
                // AUTO sample rate and channel leave the format choice to the engine.
                AudioFormat format = new AudioFormat(AudioSampleRate.AUDIO_SAMPLE_RATE_AUTO, AudioChannel.AUDIO_CHANNEL_AUTO, 0);
                int enableResult = rTCEngine.enableAudioFrameCallback(AudioFrameCallbackMethod.AUDIO_FRAME_CALLBACK_REMOTE_USER, format);
                if (enableResult >= 0) {
                    rtcClient.audioFrameCallbackEnabled = true;
                    return null;
                }
                // Enabling failed after registration succeeded, so the observer is unregistered
                // with null and the sink cleared, undoing both steps before the error is returned.
                rTCEngine.registerAudioFrameObserver(null);
                synchronized (rtcClient.lock) {
                    rtcClient.pendingSink = null;
                }
                return new RtcException("MOTION_SYNC_PCM_OBSERVER_FAILED", HashUtil.concat("enableAudioFrameCallback(REMOTE_USER) failed: ", enableResult));
            }
            default:
                RtcClient rtcClient = (RtcClient) this.owner;
                String str = (String) this.extra;
                CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                // While the client needs release, no route change is attempted and false is
                // returned.
                if (rtcClient.needsRelease) {
                    return Boolean.valueOf(z);
                }
                // Trimming and lowercasing with Locale.ROOT make " Speaker " match speaker
                // regardless of the device locale.
                String lowerCase = StringsKt.trim((CharSequence) str).toString().toLowerCase(Locale.ROOT);
                int hashCode = lowerCase.hashCode();
                // Each hash branch is confirmed with equals, so only the exact names speaker,
                // earpiece and auto choose a route, and auto maps to the speakerphone just like
                // speaker.
                if (hashCode != -2008522753) {
                    if (hashCode != -805885608) {
                        if (hashCode == 3005871 && lowerCase.equals("auto")) {
                            audioRoute = AudioRoute.AUDIO_ROUTE_SPEAKERPHONE;
                        }
                    } else if (lowerCase.equals("earpiece")) {
                        audioRoute = AudioRoute.AUDIO_ROUTE_EARPIECE;
                    }
                } else if (lowerCase.equals("speaker")) {
                    audioRoute = AudioRoute.AUDIO_ROUTE_SPEAKERPHONE;
                }
                // Any other name leaves audioRoute null and returns false without touching the
                // client.
                if (audioRoute == null) {
                    return Boolean.valueOf(z);
                }
                rtcClient.audioRoute = audioRoute;
                // Volume is reapplied for every active stream after the route changes, but the
                // returned value reflects only applyAudioRoute.
                boolean routeApplied = rtcClient.applyAudioRoute();
                Iterator it = rtcClient.activeStreams.iterator();
                while (it.hasNext()) {
                    rtcClient.setRemotePlaybackVolume((String) it.next());
                }
                return Boolean.valueOf(routeApplied);
        }
    }
}
