/*
 * Drives one RTC call session over the SDK engine and room. activateAudio, activateAudioVideo,
 * enableRemotePcmCapture and audioRouteSnapshot submit a task to the single-threaded executor and
 * block on its future. Task failures come back as an RtcException, which is thrown without a
 * throws clause. Session state lives in plain fields that resetState clears. resetState also
 * answers queued leave callbacks and, after a forced leave, shuts both executors down. leaveRoom
 * tears down in a fixed order and collects SDK error codes instead of stopping. It then resets at
 * once, or arms a 2000 ms timeout after a successful room leave. Status is reported to eventSink
 * as JSON through emitEvent.
 */
package app.rtc;

import kotlin.collections.CollectionsKt;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.VideoCanvas;
import com.ss.bytertc.engine.data.AudioFrameCallbackMethod;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.CameraId;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.call2.CallTypeHelper;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.Unit;
import app.webview2.DeferredCallbackRunnable;
import app.webview2.NamedThreadFactory;

// Owns the VolcEngine RTC engine and room.
//
// Threading model:
//   `executor`         — single-threaded; SDK work is submitted to it.
//   `scheduler`        — single-threaded; only the timeout that follows leaveRoom() uses it.
public final class RtcClient {

    // ---- Constructor-time collaborators ------------------------------------

    public final Context context;
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;

    // ---- Caller-provided sinks ---------------------------------------------

    public Function2 sinkListener;
    public Function1 eventSink;
    public Function1 joinListener;
    public Function1 leaveListener;
    public Function1 errorListener;

    // ---- Active session state (cleared by resetState) ----------------------

    public RTCEngine engine;
    public RTCRoom room;
    public NativeRtcJoinPayload session;
    public NativeRtcJoinOptions stats;
    /**
     * Holds the callback for the join in flight. finishConnect takes it and nulls the field before
     * invoking it, so it runs at most once per assignment.
     */
    public Function1 pendingCallback;
    /**
     * Holds the callbacks queued by leaveRoom. resetState invokes each one with the reset result
     * and then empties the list.
     */
    public final ArrayList<Function1> pendingCallbacks;
    public boolean joined;
    public boolean videoPublishing;
    public boolean videoCaptureActive;
    public boolean videoPublished;
    public boolean previewActive;
    public CaptureSize captureProfile;
    public VideoCanvas previewCanvas;
    /**
     * True only while a successful room leave is waiting. During that time leaveRoom just queues
     * its callback and returns.
     */
    public boolean leaving;
    /**
     * Set by a forced leaveRoom. resetState turns it into needsRelease and shuts down both
     * executors.
     */
    public boolean releaseAfterLeave;
    public boolean needsRelease;
    /**
     * Timeout task armed 2000 ms after a successful room leave. A newer leave or resetState
     * cancels it.
     */
    public ScheduledFuture leaveTimeout;
    public ArrayList<String> leaveErrors;
    public AudioRoute pendingRoute;
    public AudioRoute audioRoute;
    public int retryCount;
    public final LinkedHashSet activeStreams;

    // ---- Audio frame observer state ----------------------------------------

    public boolean audioFrameCallbackEnabled;
    public boolean captureStarted;
    /**
     * Monitor for pendingSink and pendingSessionId. setSessionId and disableAudioFrameCallback2
     * write those fields only while holding it.
     */
    public final Object lock;
    public Function1 pendingSink;
    public String pendingSessionId;
    /**
     * Declared volatile, so a write on one thread is visible to reads on another without taking
     * lock.
     */
    public volatile VolcRtcAudioLevels metrics;

    public static final CameraId DEFAULT_CAMERA_ID = CameraId.CAMERA_ID_BACK;
    public CameraId cameraId;

    // ---- RTC SDK listeners -------------------------------------------------

    public final RemoteAudioFrameObserver audioObserver;
    public final RtcEngineEventHandler videoObserver;
    public final RoomEventForwarder remoteObserver;

    // ---- Lifecycle ---------------------------------------------------------

    public RtcClient(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory(6));
        CrashUtils.checkExpressionValueIsNotNull(
                newSingleThreadScheduledExecutor,
                "newSingleThreadScheduledExecutor(...)");
        this.scheduler = newSingleThreadScheduledExecutor;
        // Default join options; resetState recreates this same value.
        this.stats = new NativeRtcJoinOptions(null, 3);
        this.pendingCallbacks = new ArrayList<>();
        this.leaveErrors = new ArrayList<>();
        // The route starts as speakerphone. applyAudioRoute and setRemotePlaybackVolume both read
        // it.
        this.audioRoute = AudioRoute.AUDIO_ROUTE_SPEAKERPHONE;
        this.activeStreams = new LinkedHashSet();
        this.cameraId = DEFAULT_CAMERA_ID;
        this.lock = new Object();
        this.metrics = new VolcRtcAudioLevels(0, 0, 0, 0L, 0L, 0L);
        // All three SDK listeners receive this client, so they work on the same state fields.
        this.audioObserver = new RemoteAudioFrameObserver(this);
        this.videoObserver = new RtcEngineEventHandler(this);
        this.remoteObserver = new RoomEventForwarder(this);
    }

    // ---- Join / error completion -------------------------------------------

    public static final void finishConnect(RtcClient client, Object result) {
        // Takes the join callback and clears the field before anything else. A failed join tears
        // down through leaveRoom(null, false), which queues no callback and does not force a
        // release. That teardown runs before the callback sees the failure.
        Function1 pendingCallbackSnapshot = client.pendingCallback;
        client.pendingCallback = null;
        if (!(result instanceof kotlin.Result.Failure)) {
            client.joined = true;
            NativeRtcJoinPayload session2 = client.session;
            if (session2 != null) {
                String roomId = session2.roomId;
            }
        } else {
            Throwable failure = Outcome.exceptionOf(result);
            if (failure != null) {
                failure.getMessage();
            }
            client.leaveRoom(null, false);
        }
        if (pendingCallbackSnapshot != null) {
            // The raw result, either a value or a kotlin Result.Failure, is wrapped in an Outcome
            // for the caller.
            pendingCallbackSnapshot.invoke(new Outcome(result));
        }
    }

    public static final void reportError(RtcClient client, RtcException error) {
        client.getClass();
        // Logging happens before the listener lookup, so the error is recorded even when no
        // errorListener is set.
        Log.w("VolcRtcClient", "rtc error code=" + error.code + " msg=" + error.message);
        Function1 listener = client.errorListener;
        if (listener != null) {
            listener.invoke(error);
        }
    }

    // Undoes whichever activation steps are flagged as done.
    public static final void rollbackActivation(Ref.BooleanRef videoPublishedFlag, RTCRoom room, RtcClient client,
            Ref.BooleanRef audioPublishedFlag, Ref.BooleanRef videoCaptureFlag, RTCEngine engine, Ref.BooleanRef audioCaptureFlag,
            Ref.BooleanRef previewShownFlag) {
        // Steps are undone in reverse order of activation: publishing first, then capture, then
        // the preview.
        if (videoPublishedFlag.element) {
            room.publishStreamVideo(false);
        }
        if (audioPublishedFlag.element) {
            room.publishStreamAudio(false);
        }
        if (videoCaptureFlag.element) {
            engine.stopVideoCapture();
        }
        if (audioCaptureFlag.element) {
            engine.stopAudioCapture();
        }
        if (previewShownFlag.element) {
            client.stopVideoPreview(engine);
        }
        // These flags are cleared even when none of the steps above ran, so the client ends up
        // with no video state.
        client.videoPublishing = false;
        client.videoCaptureActive = false;
        client.videoPublished = false;
        client.previewActive = false;
        client.captureProfile = null;
    }

    /**
     * Returns a lower-case label used in error text. Any other id gives "unknown".
     */
    public static String cameraName(CameraId cameraId2) {
        switch (cameraId2) {
            case CAMERA_ID_FRONT:
                return "front";
            case CAMERA_ID_BACK:
                return "back";
            case CAMERA_ID_EXTERNAL:
                return "external";
            default:
                return "unknown";
        }
    }

    public static String audioDeviceTypeName(int i) {
        // Maps AudioDeviceInfo type constants to labels. An unlisted type gives its number, for
        // example 5 gives "type_5".
        return i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 7 ? i != 8 ? i != 11 ? i != 22 ? i != 26 ? i != 27 ? "type_" + (i) : "ble_speaker" : "ble_headset" : "usb_headset" : "usb_device" : "bluetooth_a2dp" : "bluetooth_sco" : "wired_headphones" : "wired_headset" : "builtin_speaker" : "builtin_earpiece";
    }

    public static Object leaveResult(ArrayList arrayList) {
        // An empty list means success (Unit). Otherwise the messages are joined with ", " into one
        // RTC_ENGINE_ERROR with no truncation, since the limit is -1. For example,
        // ["leaveRoom=-2"] gives "Leave sequence failed: leaveRoom=-2".
        if (arrayList.isEmpty()) {
            return Unit.INSTANCE;
        } else {
            RtcException rtcException = new RtcException(
                    "RTC_ENGINE_ERROR",
                    "Leave sequence failed: ".concat(CollectionsKt.joinToString(arrayList, ", ", "", "", -1, "...", null)));
            return CrashUtils.toFailure(rtcException);
        }
    }

    // ---- Executor-backed operations ----------------------------------------

    public final void activateAudio() {
        // Runs RtcCallTask on the executor and blocks until it finishes; the task returns an
        // RtcException or null. Calling this from a task already on the single executor thread
        // would wait forever, because the submitted task could never start.
        try {
            RtcCallTask task = new RtcCallTask(this, 0);
            Future future = this.executor.submit(task);
            RtcException exc;
            try {
                exc = (RtcException) future.get();
            } catch (Exception e) {
                exc = new RtcException("RTC_ENGINE_ERROR", "activateAudio failed: " + e.getMessage());
            }
            if (exc != null) {
                throw exc;
            }
        } catch (Throwable th) {
            // rethrowUnchecked lets the checked RtcException leave a method that declares no
            // throws clause.
            throw rethrowUnchecked(th);
        }
    }

    public final void activateAudioVideo(VideoEncoderConfig2 videoConfig, VideoPreviewTarget videoTarget) {
        try {
            // Same blocking pattern as activateAudio, using VideoStartTask with the encoder config
            // and the preview target.
            VideoStartTask videoTask = new VideoStartTask(this, videoConfig, videoTarget);
            Future future = this.executor.submit(videoTask);
            RtcException exc;
            try {
                exc = (RtcException) future.get();
            } catch (Exception exception) {
                exc = new RtcException(
                        "RTC_ENGINE_ERROR",
                        "activateAudioVideo failed: " + exception.getMessage());
            }
            if (exc != null) {
                throw exc;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public final void setRemotePlaybackVolume(String streamId) {
        // A null or empty stream id, or no engine yet, makes this a no-op that emits no event.
        if ((streamId == null || streamId.length() == 0)) {
            return;
        }
        RTCEngine currentEngine = this.engine;
        if (currentEngine == null) {
            return;
        }
        // Volume is boosted to 130 only on speakerphone with no device accepted by
        // hasWirelessAudioOutput. For example, speakerphone plus a matching device gives 100.
        boolean speakerBoost = audioRoute == AudioRoute.AUDIO_ROUTE_SPEAKERPHONE && !hasWirelessAudioOutput();
        int volumePercent = speakerBoost ? 130 : 100;
        int result = currentEngine.setRemoteAudioPlaybackVolume(streamId, volumePercent);
        // The SDK return code is reported in the event as it is and is not checked here.
        emitEvent(
                "rtc_ai_playback_volume",
                new Pair("stream_id", streamId),
                new Pair("volume_percent", volumePercent),
                new Pair("speaker_boost_active", speakerBoost),
                new Pair("result", result));
    }

    // Returns false when setDefaultAudioRoute fails; the explicit route is only forced
    // while no matching output device is connected.
    public final boolean applyAudioRoute() {
        RTCEngine currentEngine = this.engine;
        if (currentEngine == null) {
            return true;
        }
        // The default route is always set when an engine exists, and its result alone decides the
        // return value.
        int defaultAudioRouteResult = currentEngine.setDefaultAudioRoute(audioRoute);
        audioRoute.name();
        // When a matching output device is connected, the explicit setAudioRoute call is skipped.
        if (hasWirelessAudioOutput()) {
            audioRoute.name();
            return defaultAudioRouteResult >= 0;
        }
        currentEngine.setAudioRoute(audioRoute);
        audioRoute.name();
        return defaultAudioRouteResult >= 0;
    }

    public final JSONObject audioRouteSnapshot() {
        // Runs RtcCallTask on the executor and blocks. Failures from the task, from get or from
        // the cast become a RuntimeException prefixed with audio_route_snapshot_failed.
        RtcCallTask op = new RtcCallTask(this, 2);
        Future future = this.executor.submit(op);
        try {
            Object result = future.get();
            CrashUtils.checkNotNull(result);
            return (JSONObject) result;
        } catch (Exception exception) {
            throw new RuntimeException("audio_route_snapshot_failed: " + exception.getMessage(), exception);
        }
    }

    public final void stopVideoPreview(RTCEngine engine) {
        Pair[] payload = new Pair[2];
        // An empty VideoCanvas replaces the local view. previewCanvas is cleared whatever the SDK
        // returns.
        int rtcResult = engine.setLocalVideoCanvas(new VideoCanvas());
        previewCanvas = null;
        payload[0] = new Pair("media_mode", "video");
        payload[1] = new Pair("rtc_result", rtcResult);
        emitEvent("rtc_video_preview_hidden", payload);
    }

    public final void resetState(Object result) {
        // Cancelling with false means a timeout task that is already running is not interrupted.
        Future timeout = this.leaveTimeout;
        if (timeout != null) {
            timeout.cancel(false);
        }
        this.leaveTimeout = null;
        leaving = false;
        leaveErrors = new ArrayList<>();
        boolean failed = result instanceof kotlin.Result.Failure;
        Throwable failure = Outcome.exceptionOf(result);
        if (failure != null) {
            failure.getMessage();
        }
        ArrayList<String> errors = new ArrayList<>();
        // Failures while detaching the observer are reported only as events here and are not added
        // to the result.
        disableAudioFrameCallback2(errors);
        for (String message : errors) {
            emitEvent("rtc_motion_sync_observer_disable_failed", new Pair("message", message));
        }
        RTCRoom currentRoom = this.room;
        if (currentRoom != null) {
            // The handler is detached before the room is destroyed. Once this block and the engine
            // step finish, both fields are null.
            currentRoom.setRTCRoomEventHandler(null);
            currentRoom.destroy();
        }
        this.room = null;
        if (this.engine != null) {
            RTCEngine.destroyRTCEngine();
            this.engine = null;
        }
        joined = false;
        videoPublishing = false;
        videoCaptureActive = false;
        videoPublished = false;
        previewActive = false;
        session = null;
        stats = new NativeRtcJoinOptions(null, 3);
        captureProfile = null;
        previewCanvas = null;
        captureStarted = false;
        pendingCallback = null;
        activeStreams.clear();
        // A forced leave becomes needsRelease. The force flag itself is cleared so that a later
        // leave is not forced by default.
        boolean shouldRelease = releaseAfterLeave;
        if (shouldRelease) {
            needsRelease = true;
            releaseAfterLeave = false;
        }
        // The list is copied and cleared before the calls. A callback that calls leaveRoom again
        // therefore adds to the now-empty list, not to the list being iterated.
        List<Function1> pendingCbs = CollectionsKt.toList(pendingCallbacks);
        pendingCallbacks.clear();
        for (Function1 cb : pendingCbs) {
            cb.invoke(new Outcome(result));
        }
        // Release happens after the callbacks. The scheduler stops at once, while the executor
        // finishes its queued work and then rejects new tasks, which runOnExecutor drops.
        if (shouldRelease) {
            scheduler.shutdownNow();
            executor.shutdown();
        }
    }

    // Detaches the remote PCM observer; SDK failures are appended to errors.
    public final void disableAudioFrameCallback2(List<String> errors) {
        // The pending sink and session id are cleared under lock whether or not the callback was
        // enabled.
        synchronized (lock) {
            pendingSink = null;
            pendingSessionId = null;
        }
        RTCEngine currentEngine = this.engine;
        // The SDK is called only when the callback was enabled and an engine exists. It disables
        // the callback, then unregisters the observer with null, recording each negative code. The
        // flag ends up false on both paths.
        if (audioFrameCallbackEnabled && currentEngine != null) {
            int disableAudioFrameCallbackResult = currentEngine.disableAudioFrameCallback(AudioFrameCallbackMethod.AUDIO_FRAME_CALLBACK_REMOTE_USER);
            if (disableAudioFrameCallbackResult < 0) {
                errors.add("disableAudioFrameCallback(REMOTE_USER)=" + disableAudioFrameCallbackResult);
            }
            int registerAudioFrameObserverResult = currentEngine.registerAudioFrameObserver(null);
            if (registerAudioFrameObserverResult < 0) {
                errors.add("registerAudioFrameObserver(null)=" + registerAudioFrameObserverResult);
            }
            audioFrameCallbackEnabled = false;
            return;
        }
        audioFrameCallbackEnabled = false;
    }

    /**
     * Builds {"event": name, ...pairs} and passes it to eventSink. When there is no sink, nothing
     * is built.
     */
    public final void emitEvent(String str, Pair... pairArr) {
        try {
            Function1 callback = this.eventSink;
            if (callback == null) {
                return;
            }
            JSONObject jSONObject = new JSONObject().put("event", str);
            for (Pair pair : pairArr) {
                String str2 = (String) pair.getFirst();
                Object obj = pair.getSecond();
                // A null value becomes JSONObject.NULL so that put keeps the key instead of
                // removing it. For example, ("stream_id", null) gives "stream_id":null.
                if (obj == null) {
                    obj = JSONObject.NULL;
                }
                jSONObject.put(str2, obj);
            }
            CrashUtils.checkNotNull(jSONObject);
            callback.invoke(jSONObject);
        } catch (Throwable th) {
            // A checked JSONException from put, or a failure inside the sink, propagates as it is.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Submits CallStateTask with the sink and blocks, like activateAudio. Failures while waiting
     * are reported under MOTION_SYNC_PCM_OBSERVER_FAILED.
     */
    public final void enableRemotePcmCapture(CallEventForwarder sink) {
        try {
            // A null sink is rejected before any task is queued.
            CrashUtils.checkParameterNotNull(sink, "sink");
            CallStateTask task = new CallStateTask(this, 1, sink);
            Future future = this.executor.submit(task);
            RtcException exc;
            try {
                exc = (RtcException) future.get();
            } catch (Exception exception) {
                exc = new RtcException(
                        "MOTION_SYNC_PCM_OBSERVER_FAILED",
                        "enableRemotePcmCapture failed: " + exception.getMessage());
            }
            if (exc != null) {
                throw exc;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Fire-and-forget: the step is wrapped and queued without waiting. Once a release has shut the
     * executor down, the step is silently dropped.
     */
    public final void runOnExecutor(Function0 step) {
        try {
            executor.execute(new DeferredCallbackRunnable(step, 9));
        } catch (RejectedExecutionException e) {
            // Executor already shut down; the step is dropped.
        }
    }

    /**
     * Returns true if any output device's type passes CallTypeHelper.isTypeAllowed. Without an
     * AudioManager it returns false.
     */
    public final boolean hasWirelessAudioOutput() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        if (audioManager == null) {
            return false;
        }
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        CrashUtils.checkExpressionValueIsNotNull(devices, "getDevices(...)");
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            if (CallTypeHelper.isTypeAllowed(audioDeviceInfo.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects device facts for CaptureSizePolicy: SDK level, total RAM, the low-RAM flag, CPU
     * count and the camera's sizes. It also passes the media performance class, which is 0 below
     * API 31 where the field does not exist.
     */
    public final CaptureSize selectCaptureProfile(CameraId facing) throws RtcException {
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = null;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        }
        if (activityManager == null) {
            throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "ActivityManager is unavailable for video capture profile selection");
        } else {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            int sdkInt = Build.VERSION.SDK_INT;
            int mediaPerformanceClass = sdkInt >= 31 ? Build.VERSION.MEDIA_PERFORMANCE_CLASS : 0;
            try {
                return CaptureSizePolicy.selectCaptureSize(
                        sdkInt,
                        mediaPerformanceClass,
                        memoryInfo.totalMem,
                        activityManager.isLowRamDevice(),
                        Runtime.getRuntime().availableProcessors(),
                        getCaptureSizes(facing));
            } catch (IllegalArgumentException e2) {
                throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "Invalid device capability data: " + e2.getMessage());
            }
        }
    }

    public final void setSessionId(String sessionId) {
        // Written under lock so it cannot interleave with disableAudioFrameCallback2 clearing the
        // same field.
        synchronized (lock) {
            this.pendingSessionId = sessionId;
        }
    }

    // Stop PCM observer -> unpublish video -> stop capture -> unpublish audio -> leaveRoom.
    public final void leaveRoom(Function1 callback, boolean force) {
        // The callback is queued and force recorded before the leaving check. Calls made while a
        // leave is pending are therefore still answered by resetState, and a forced call still
        // takes effect.
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        if (force) {
            releaseAfterLeave = true;
        }
        if (leaving) return;

        // Each failed step adds its code and the sequence continues, so later resources are still
        // released.
        ArrayList<String> errors = new ArrayList<>();
        disableAudioFrameCallback2(errors);

        RTCRoom room = this.room;
        if (videoPublished && room != null) {
            int unpublishVideo = room.publishStreamVideo(false);
            if (unpublishVideo < 0) {
                errors.add("publishStreamVideo(false)=" + unpublishVideo);
            }
            videoPublished = false;
        }

        RTCEngine engine = this.engine;
        if (engine != null) {
            // Video capture and the preview are stopped only when an engine is present.
            if (videoCaptureActive) {
                int stopVideo = engine.stopVideoCapture();
                if (stopVideo < 0) {
                    errors.add("stopVideoCapture=" + stopVideo);
                }
                videoCaptureActive = false;
            }
            if (previewCanvas != null) {
                stopVideoPreview(engine);
            }
        }

        RTCEngine currentEngine = this.engine;
        if (currentEngine != null) {
            // Audio capture is stopped whenever an engine exists, without checking any flag.
            int stopAudio = currentEngine.stopAudioCapture();
            if (stopAudio < 0) {
                errors.add("stopAudioCapture=" + stopAudio);
            }
        }

        if (room != null) {
            int unpublishAudio = room.publishStreamAudio(false);
            if (unpublishAudio < 0) {
                errors.add("publishStreamAudio(false)=" + unpublishAudio);
            }
            int leaveRoom = room.leaveRoom();
            if (leaveRoom < 0) {
                errors.add("leaveRoom=" + leaveRoom);
            }
            leaveErrors = errors;
            // After a successful room leave, the reset waits. leaving blocks re-entry, and the
            // scheduler arms the 2000 ms task after cancelling any older one.
            if (leaveRoom >= 0) {
                leaving = true;
                if (leaveTimeout != null) {
                    leaveTimeout.cancel(false);
                }
                leaveTimeout = scheduler.schedule(
                        new ParticipantUpdateTask(this, 1),
                        2000L,
                        TimeUnit.MILLISECONDS);
                return;
            }
        }

        // With no room, or when leaveRoom failed, the reset happens now. For example, a leaveRoom
        // result of -2 gives errors ["leaveRoom=-2"], and resetState receives a failure carrying
        // that text.
        leaveErrors = errors;
        resetState(leaveResult(errors));
    }

    public final LinkedHashSet getCaptureSizes(CameraId cameraId2) throws RtcException {
        Object systemService = context.getSystemService("camera");
        CameraManager cameraManager = systemService instanceof CameraManager ? (CameraManager) systemService : null;
        if (cameraManager == null) {
            throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "CameraManager is unavailable for video capture profile selection");
        }

        int lensFacing;
        // Maps to Camera2 LENS_FACING values, where 0 is front and 1 is back. External and other
        // ids are refused.
        switch (cameraId2) {
            case CAMERA_ID_FRONT:
                lensFacing = 0;
                break;
            case CAMERA_ID_BACK:
                lensFacing = 1;
                break;
            default:
                throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "Unsupported camera facing: " + cameraId2.name());
        }

        String selectedCameraId = null;
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            CrashUtils.checkExpressionValueIsNotNull(cameraIdList, "getCameraIdList(...)");
            // The first camera reported with the matching facing is used, and any later match is
            // ignored.
            for (String candidateId : cameraIdList) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(candidateId);
                Integer candidateLensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (candidateLensFacing != null && candidateLensFacing.intValue() == lensFacing) {
                    selectedCameraId = candidateId;
                    break;
                }
            }
            if (selectedCameraId == null) {
                throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "No " + cameraName(cameraId2) + " camera is available");
            }

            CameraCharacteristics selectedCharacteristics = cameraManager.getCameraCharacteristics(selectedCameraId);
            StreamConfigurationMap scalerStreamConfig = selectedCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (scalerStreamConfig == null) {
                throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "Camera " + selectedCameraId + " has no stream configuration map");
            }
            // Only SurfaceTexture output sizes count. A missing map or a null size array throws
            // instead of returning an empty set.
            Size[] surfaceTextureSizes = scalerStreamConfig.getOutputSizes(SurfaceTexture.class);
            if (surfaceTextureSizes == null) {
                throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "Camera " + selectedCameraId + " exposes no SurfaceTexture output sizes");
            }

            // Sizes are normalized to (short side, long side).
            LinkedHashSet captureSizes = new LinkedHashSet<>();
            for (Size size : surfaceTextureSizes) {
                // For example, 1920x1080 and 1080x1920 both become (1080, 1920). Insertion order
                // follows the camera's list.
                captureSizes.add(new CaptureSizeKey(Math.min(size.getWidth(), size.getHeight()), Math.max(size.getWidth(), size.getHeight())));
            }
            return captureSizes;
        } catch (CameraAccessException e) {
            throw new RtcException("RTC_VIDEO_CAPTURE_FAILED", "Unable to read camera capabilities: " + e.getMessage());
        }
    }

    // ---- Private implementation helpers ------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown as
        // it is. The method never returns; its return type only lets callers write throw
        // rethrowUnchecked(th).
        throw (T) th;
    }
}
