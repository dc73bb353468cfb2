/*
 * One Function0 type carries three unrelated jobs, chosen by kind, which is fixed by the
 * constructor used. Kind 0 tears down an RtcCallSession after leaving, kind 1 records a stream
 * being published or unpublished on an RtcClient, and kind 2 launches video capture or picking for
 * a MediaPicker request. The generic fields owner, reason, notifyRemote and extra mean different
 * things per kind, so runTask casts them back to the types its branch expects. invoke only
 * forwards to runTask and returns Unit, whatever the kind.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solmerel.isle.call.CallForegroundService;
import app.util.HashUtil;
import app.bridge.ErrorCode;
import app.media.MediaPicker;
import app.media.PendingRequest;

import java.util.concurrent.ConcurrentHashMap;

public final class RtcCallEndTask extends Lambda implements Function0 {
    public final int kind;
    public final Object owner;
    public final Comparable reason;
    public final boolean notifyRemote;
    public final Object extra;

    /**
     * Kind 0: result is the raw value of the leave outcome, either a value or a
     * kotlin.Result.Failure, and notifyRemote decides whether an Ended event may be dispatched.
     */
    public RtcCallEndTask(RtcCallSession owner, String reason, boolean notifyRemote, Object result) {
        super(0);
        this.kind = 0;
        this.owner = owner;
        this.reason = reason;
        this.notifyRemote = notifyRemote;
        this.extra = result;
    }

    /**
     * Kind 2: capturePhoto is stored in notifyRemote and, when true, selects captureVideoLauncher;
     * outputUri is stored in reason and is the Uri passed to whichever launcher runs.
     */
    public RtcCallEndTask(MediaPicker owner, boolean capturePhoto, Uri outputUri, PendingRequest request) {
        super(0);
        this.kind = 2;
        this.owner = owner;
        this.notifyRemote = capturePhoto;
        this.reason = outputUri;
        this.extra = request;
    }

    /**
     * Kind 1: true means the stream was published and false that it was removed; streamTitle
     * travels in extra.
     */
    public RtcCallEndTask(boolean cloudPublishStreams, RtcClient owner, String streamName, String streamTitle) {
        super(0);
        this.kind = 1;
        this.notifyRemote = cloudPublishStreams;
        this.owner = owner;
        this.reason = streamName;
        this.extra = streamTitle;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                runTask();
                return Unit.INSTANCE;
            case 1:
                runTask();
                return Unit.INSTANCE;
            default:
                runTask();
                return Unit.INSTANCE;
        }
    }

    public final void runTask() {
        switch (this.kind) {
            case 0:
                RtcCallSession rtcCallSession = (RtcCallSession) this.owner;
                String endReason = (String) this.reason;
                boolean notify = this.notifyRemote;
                Object result = this.extra;
                // failure is null when result holds a value. The success flag is false only when
                // result is a failure.
                Throwable failure = Outcome.exceptionOf(result);
                String message = failure != null ? failure.getMessage() : null;
                rtcCallSession.emitEvent(RtcCallSession.buildEvent("rtc_leave", new Pair[]{new Pair("success", Boolean.valueOf(!(result instanceof kotlin.Result.Failure))), new Pair("error_message", message == null ? "" : message)}));
                // Video calls also post TextureViewTask jobs 0 and 2 to the overlay's main thread,
                // each only if the controller is non-null at that moment, and then drop the
                // per-call metrics and stats.
                if (rtcCallSession.mediaMode == MediaMode.VIDEO) {
                    VideoOverlayController overlayController = rtcCallSession.overlayController;
                    if (overlayController != null) {
                        ((VideoOverlayController) overlayController).runOnMainThread(new TextureViewTask((VideoOverlayController) overlayController, 0));
                    }
                    VideoOverlayController overlayController2 = rtcCallSession.overlayController;
                    if (overlayController2 != null) {
                        ((VideoOverlayController) overlayController2).runOnMainThread(new TextureViewTask((VideoOverlayController) overlayController2, 2));
                    }
                    rtcCallSession.metrics = null;
                    rtcCallSession.stats = null;
                }
                ImageUploader imageUploader = rtcCallSession.imageUploader;
                ConcurrentHashMap activeSessions = CallForegroundService.Companion.getActiveSessions();
                // The call's foreground service is stopped by sending it the STOP action through
                // startService; this runs on every teardown, whether or not the call ever
                // connected.
                Context context = imageUploader.context;
                Intent intent = new Intent(context, CallForegroundService.class);
                intent.setAction("com.solmerel.isle.call.STOP");
                context.startService(intent);
                // endedDispatched is a once-only guard, so Ended is dispatched at most once per
                // call. A new start resets it to false.
                if (notify && !rtcCallSession.endedDispatched) {
                    rtcCallSession.endedDispatched = true;
                    rtcCallSession.dispatchEvent(new Ended(endReason));
                }
                RealtimeMode realtimeMode = rtcCallSession.turnControllerMode;
                if (realtimeMode != null) {
                    String mode = realtimeMode.value;
                }
                RtcCallSession.elapsedSinceStart(rtcCallSession, rtcCallSession.sessionStartedAtMs);
                // A start still waiting on its callback that never reached started is answered
                // here with RTC_CONTROL_FAILED, so the start caller is not left hanging; for
                // example, reason "user_hangup" gives the message "Call ended before connected:
                // user_hangup".
                if (rtcCallSession.pendingCallback != null && !rtcCallSession.started) {
                    rtcCallSession.finishPending(new NativeRtcCallSessionError("RTC_CONTROL_FAILED", HashUtil.concat("Call ended before connected: ", endReason)));
                }
                RealtimeMode currentMode = rtcCallSession.turnControllerMode;
                String turnControllerMode;
                // Falls back to "unknown" when no turn controller mode was set or when its value
                // is null.
                if (currentMode == null || (turnControllerMode = currentMode.value) == null) {
                    turnControllerMode = "unknown";
                }
                // rtc_first_remote_audio_ms is -1 while firstRemoteAudioAtMs is still 0, meaning no
                // remote audio was seen.
                rtcCallSession.emitEvent(RtcCallSession.buildEvent("rtc_session_end", new Pair[]{new Pair("call_id", rtcCallSession.callId), new Pair("end_reason", endReason), new Pair("turn_controller_mode", turnControllerMode), new Pair("answer_gate", Boolean.valueOf(rtcCallSession.answerGate)), new Pair("first_remote_audio_seen", Boolean.valueOf(rtcCallSession.firstRemoteAudioAtMs > 0L)), new Pair("rtc_first_remote_audio_ms", Long.valueOf(rtcCallSession.firstRemoteAudioAtMs > 0L ? RtcCallSession.elapsedSince(rtcCallSession.sessionStartedAtMs, rtcCallSession.firstRemoteAudioAtMs) : -1L)), new Pair("network_quality_bad_count", Integer.valueOf(rtcCallSession.badNetworkQualityCount)), new Pair("recoverable_error_count", Integer.valueOf(rtcCallSession.errorCount)), new Pair("fatal_error_code", rtcCallSession.lastErrorCode), new Pair("rtc_tts_count", Integer.valueOf(rtcCallSession.ttsCount))}));
                // Clearing these listeners detaches the session from the control client and the
                // RTC transport, so later code finds null fields; kind 1, for example, skips its
                // notification once leaveListener is null.
                RealtimeControlClient realtimeControlClient = (RealtimeControlClient) rtcCallSession.controlClient;
                realtimeControlClient.listener = null;
                RtcClient rtcClient = (RtcClient) rtcCallSession.transport;
                rtcClient.errorListener = null;
                rtcClient.joinListener = null;
                rtcClient.leaveListener = null;
                rtcClient.sinkListener = null;
                rtcClient.eventSink = null;
                // shutdownNow drops pending scheduled work, such as the start timeout scheduled on
                // schedulerExecutor, while shutdown lets work already queued on the worker
                // executor finish but refuses new submissions.
                rtcCallSession.schedulerExecutor.shutdownNow();
                rtcCallSession.workerExecutor.shutdown();
                return;
            case 1:
                boolean publish = this.notifyRemote;
                Object title = this.extra;
                Comparable streamName = this.reason;
                Object target = this.owner;
                // The collection of active stream names is updated before leaveListener hears of
                // the change, so the listener sees the new membership.
                if (publish) {
                    RtcClient rtcClient2 = (RtcClient) target;
                    rtcClient2.activeStreams.add((String) streamName);
                    Function1 streamCallback = rtcClient2.leaveListener;
                    if (streamCallback != null) {
                        streamCallback.invoke(new PublishedStream((String) streamName, (String) title));
                    }
                    return;
                }
                RtcClient rtcClient3 = (RtcClient) target;
                rtcClient3.activeStreams.remove((String) streamName);
                Function1 streamCallback2 = rtcClient3.leaveListener;
                if (streamCallback2 != null) {
                    streamCallback2.invoke(new UnpublishedStream((String) streamName, (String) title));
                    return;
                }
                return;
            default:
                MediaPicker mediaPicker = (MediaPicker) this.owner;
                // Comparing against pendingRequest under the picker's lock discards this launch if
                // the request was replaced or cleared in the meantime; the launch itself runs
                // outside the lock.
                Object lock = mediaPicker.lock;
                PendingRequest pendingRequest = (PendingRequest) this.extra;
                boolean isCurrent;
                synchronized (lock) {
                    isCurrent = mediaPicker.pendingRequest == pendingRequest;
                }
                if (isCurrent) {
                    // If no activity can handle the launch, the request fails with IO_ERROR; if
                    // permission is refused, it fails with PERMISSION_DENIED. Either way, the
                    // pending request is answered even though nothing was launched.
                    try {
                        if (this.notifyRemote) {
                            ((MediaPicker) this.owner).captureVideoLauncher.launch((Uri) this.reason);
                        } else {
                            ((MediaPicker) this.owner).pickVideoLauncher.launch((Uri) this.reason);
                        }
                    } catch (ActivityNotFoundException e) {
                        ((MediaPicker) this.owner).failRequest(ErrorCode.IO_ERROR, "Camera app unavailable");
                    } catch (SecurityException e2) {
                        ((MediaPicker) this.owner).failRequest(ErrorCode.PERMISSION_DENIED, "Camera access denied");
                    }
                }
                return;
        }
    }
}
