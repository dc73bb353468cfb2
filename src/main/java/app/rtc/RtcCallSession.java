/*
 * Runs one real-time call. It ties a control-channel client and an RTC transport together by
 * registering itself as the control client's listener and installing event forwarders on the
 * transport. It turns what happens into JSON diagnostic events and Analytics events, which
 * dispatchEvent sends to telemetry and posts through the bridge's main handler. Session work runs
 * on a single worker thread, while leaving, capture changes and route switches go through the
 * transport's executor, and some of those calls block until done. Ending is one-way: endSession
 * sets the volatile ended flag first, stops capture and the motion-sync analyzer, cancels
 * scheduled tasks and then leaves the room.
 */
package app.rtc;

import android.os.SystemClock;

import app.bridge.NativeCallBridge;
import app.crash3.CrashUtils;
import com.solmerel.isle.call.CallForegroundService;
import com.solmerel.isle.call.rtc.AvailabilityCheck;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import com.solmerel.isle.call.rtc.SupportChecker;
import kotlin.Pair;
import app.update.Analytics;
import app.call2.ResultFunction;
import app.webview2.DeferredCallbackRunnable;
import app.webview2.RemovableCallback;
import app.webview2.NamedThreadFactory;
import app.webview2.RtcCallbackTask;
import app.call.CallUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.crash.Stability;
import app.crash.TelemetryClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtcCallSession {
    public final String baseUrl;
    public final String sessionToken;
    public final RealtimeControlClient controlClient;
    public final RtcClient transport;
    public final ImageUploader imageUploader;
    public final PermissionProbe onConnected;
    public final PermissionProbe onDisconnected;
    public final VideoOverlayController overlayController;
    public final RemovableCallback contextHolder;
    public final long timeoutMillis;
    public final AvailabilityCheck clock;
    public final Function0 analyzerFactory;
    /**
     * This executor has one thread, so tasks queued through runOnExecutor run one at a time in
     * submission order.
     */
    public final ExecutorService workerExecutor;
    public final ScheduledExecutorService schedulerExecutor;
    /**
     * Empty until set; startSession requires it to be non-null.
     */
    public String sessionId = "";
    /**
     * While this is empty, emitEvent adds no call_id to events.
     */
    public String callId = "";
    public String token;
    public volatile MediaMode mediaMode;
    public CallExperience callMode = CallExperience.STANDARD;
    public CallSettings callSettings;
    public boolean audioActive;
    public boolean answerGate;
    public boolean endedDispatched;
    public boolean videoEnabled;
    public int errorCount;
    public int ttsCount;

    public int badNetworkQualityCount;

    public long reconnectDelayMs;

    public String callTag;
    /**
     * Read on the SystemClock.elapsedRealtime base; 0 or less means not started, so no elapsed
     * time is added to events.
     */
    public long sessionStartedAtMs;
    public long connectedAtMs;
    public long lastEventAtMs;
    public long heartbeatIntervalMs;
    public long firstRemoteAudioAtMs;
    public long lastRemoteAudioMs;
    /**
     * The last failure code recorded by the failure paths; empty until one occurs.
     */
    public String lastErrorCode = "";
    /**
     * Cleared to null whenever setState resets the analyzer state.
     */
    public final AtomicReference pendingRoute;
    public long turnStartedMs;
    /**
     * Volatile; endSession sets it once and then ignores any further calls.
     */
    public volatile boolean ended;
    public boolean started;
    public boolean remoteJoined;
    public boolean remoteAudioEnabled;
    public String remoteStreamId;
    public boolean reconnecting;
    public boolean pcmCaptureEnabled;
    public boolean connecting;
    /**
     * Cleared by setState together with the analyzer.
     */
    public VisemeAnalysisProfile activeRoute;
    /**
     * The motion-sync analyzer for the current call; while it is null, setState dispatches no
     * reset and emitMotionSyncEvent adds no diagnostics.
     */
    public MotionSyncAnalyzer rtcEngine;
    /**
     * endSession cancels all three scheduled tasks without interruption and then nulls them.
     */
    public ScheduledFuture timeoutTask;
    public ScheduledFuture reconnectTask;
    public ScheduledFuture heartbeatTask;
    /**
     * A one-shot completion callback; finishPending clears it before invoking it.
     */
    public Function1 pendingCallback;
    public final CallEventForwarder sessionEventSink;
    public VideoEncoderConfig2 stats;
    public VideoPreviewTarget metrics;
    public RealtimeMode turnControllerMode;
    /**
     * Per-call state that a start resets (RtcCallStartTask kind 0): room joined and media
     * published, the state-change, room-join and first-local-audio times, and the pending
     * utterance and speaking tracking with its timeout.
     */
    public boolean joined;
    public boolean publishing;
    public long lastStateChangeAtMs;
    public long roomJoinedAtMs;
    public long firstLocalAudioAtMs;
    public String pendingUtterance;
    public String pendingUtteranceId;
    public boolean speaking;
    public long speakingSinceMs;
    public Future speakingTimeout;

    public RtcCallSession(final String sessionToken, final RealtimeControlClient controlClient, final RtcClient transport, final ImageUploader imageUploader, final PermissionProbe onConnected, final PermissionProbe onDisconnected, final VideoOverlayController overlayController, final RemovableCallback contextHolder, final MediaMode mediaMode) {
        final AvailabilityCheck defaultValue = new AvailabilityCheck(1, SupportChecker.INSTANCE);
        this.baseUrl = "https://service.example";
        this.sessionToken = sessionToken;
        this.controlClient = controlClient;
        this.transport = transport;
        this.imageUploader = imageUploader;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        this.overlayController = overlayController;
        this.contextHolder = contextHolder;
        this.timeoutMillis = 30000L;
        this.clock = defaultValue;
        this.analyzerFactory = MotionSyncAnalyzer::new;
        // Both executors are single-threaded with their own thread factories; the scheduler is
        // checked non-null before it is stored.
        this.workerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        final ScheduledExecutorService schedulerExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
        CrashUtils.checkExpressionValueIsNotNull(schedulerExecutor, "newSingleThreadScheduledExecutor(...)");
        this.schedulerExecutor = schedulerExecutor;
        this.mediaMode = mediaMode;
        this.pendingRoute = new AtomicReference<>(null);
        this.sessionEventSink = new CallEventForwarder(this, 6);
        // Later code casts controlClient to RealtimeControlClient and transport to RtcClient, so
        // those concrete types are required here.
        controlClient.listener = this;
        // Each transport callback gets its own forwarder kind: 0 for errors, 1 for join, 2 for
        // leave and 3 for general events, while the sink listener is a ResultFunction bound to
        // this session.
        transport.errorListener = new CallEventForwarder(this, 0);
        transport.joinListener = new CallEventForwarder(this, 1);
        transport.leaveListener = new CallEventForwarder(this, 2);
        transport.eventSink = new CallEventForwarder(this, 3);
        transport.sinkListener = new ResultFunction(1, this);
    }

    /**
     * Reports a foreground-service failure as a non-recoverable rtc_error event and fails the
     * pending callback with the same code and message. It then ends the session with sendGoodbye
     * and notifyRemote both false.
     */
    public static final void reportForegroundServiceFailure(final RtcCallSession rtcCallSession, final String message) {
        rtcCallSession.lastErrorCode = "RTC_FOREGROUND_SERVICE_FAILED";
        rtcCallSession.emitEvent(buildEvent("rtc_error", new Pair("code", "RTC_FOREGROUND_SERVICE_FAILED"), new Pair("message", message), new Pair("recoverable", Boolean.FALSE)));
        rtcCallSession.finishPending(new NativeRtcCallSessionError("RTC_FOREGROUND_SERVICE_FAILED", message));
        rtcCallSession.endSession("foreground_service_failed", false, false);
    }

    /**
     * Builds a JSON object whose event key comes first, followed by each pair in order; a later
     * pair with the same key, event included, overwrites the earlier value.
     */
    public static JSONObject buildEvent(final String event, final Pair... array) {
        try {
            final JSONObject jsonObject = new JSONObject().put("event", (Object)event);
            for (int length = array.length, i = 0; i < length; ++i) {
                final Pair keyValue = array[i];
                final String s = (String)keyValue.getFirst();
                Object put = keyValue.getSecond();
                // A null value becomes JSONObject.NULL, since JSONObject.put with null would
                // remove the key rather than record it.
                if (put == null) {
                    put = JSONObject.NULL;
                }
                jsonObject.put(s, put);
            }
            CrashUtils.checkNotNull(jsonObject);
            return jsonObject;
        }
        catch (final Throwable throwable) {
            // JSONException is checked, so it is rethrown unchecked through sneakyThrow rather
            // than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the milliseconds from start n to now n2, or -1 when n is 0 or negative (not
     * started); a clock that appears to run backward yields 0. For n = 1000 and n2 = 1500 the
     * result is 500, and for n = 2000 and n2 = 1500 it is 0.
     */
    public static long elapsedSince(final long n, final long n2) {
        long coerceAtLeast;
        if (n <= 0L) {
            coerceAtLeast = -1L;
        }
        else {
            coerceAtLeast = RangesKt.coerceAtLeast(n2 - n, 0L);
        }
        return coerceAtLeast;
    }

    /**
     * Measures against SystemClock.elapsedRealtime, so the start time passed in must come from the
     * same clock.
     */
    public static long elapsedSinceStart(final RtcCallSession rtcCallSession, final long n) {
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        return elapsedSince(n, elapsedRealtime);
    }

    /**
     * Copies every key of the transport's audio route snapshot into the given object, then adds
     * the snapshot reason and the extra pairs; the pairs overwrite snapshot keys of the same name.
     */
    public final void putAudioSnapshot(final JSONObject jsonObject, final String s, final Pair[] array) throws JSONException {
        try {
            final JSONObject audioRouteSnapshot = ((RtcClient) this.transport).audioRouteSnapshot();
            final Iterator<String> keys = audioRouteSnapshot.keys();
            while (keys.hasNext()) {
                final String s2 = keys.next();
                // If the snapshot fails partway, the keys copied before the failure stay in the
                // object.
                jsonObject.put(s2, (Object)audioRouteSnapshot.get(s2));
            }
            audioRouteSnapshot.optString("rtc_audio_preferred_route", "");
            audioRouteSnapshot.optString("rtc_audio_sdk_last_route", "");
            audioRouteSnapshot.optString("rtc_audio_comm_device_type", "");
            final Object opt = audioRouteSnapshot.opt("rtc_audio_speaker_on");
            final Object opt2 = audioRouteSnapshot.opt("rtc_audio_bluetooth_sco_on");
            Objects.toString(opt);
            Objects.toString(opt2);
        }
        catch (final Throwable throwable) {
            final String message = throwable.getMessage();
            // A failure with no message is recorded as unknown, and the reason and pairs below are
            // still added.
            jsonObject.put("rtc_audio_snapshot_error", (Object)((message == null) ? "unknown" : message));
            throwable.getMessage();
        }
        jsonObject.put("rtc_audio_snapshot_reason", (Object)s);
        for (int length = array.length, i = 0; i < length; ++i) {
            final Pair keyValue = array[i];
            final String s3 = (String)keyValue.getFirst();
            Object put = keyValue.getSecond();
            if (put == null) {
                put = JSONObject.NULL;
            }
            jsonObject.put(s3, put);
        }
    }

    /**
     * Resets the per-call analyzer state. The pending route, the transport's session id and the
     * active route are cleared every time. The analyzer is detached and stopped, and a VisemeReset
     * with the given status is dispatched, only when an analyzer exists.
     */
    public final void setState(final RemoteStreamStatus remoteStreamStatus) {
        this.pendingRoute.set(null);
        ((RtcClient) this.transport).setSessionId(null);
        final MotionSyncAnalyzer rtcEngine = this.rtcEngine;
        this.activeRoute = null;
        if (rtcEngine == null) {
            return;
        }
        // The field is cleared before the analyzer is stopped, so a second call, such as the one
        // endSession makes after failWithError, finds no analyzer and dispatches no second reset.
        this.rtcEngine = null;
        final MotionSyncAnalyzer motionSyncAnalyzer = (MotionSyncAnalyzer)rtcEngine;
        motionSyncAnalyzer.onStarted = null;
        motionSyncAnalyzer.onStopped = null;
        motionSyncAnalyzer.onAborted = null;
        motionSyncAnalyzer.stop(remoteStreamStatus);
        this.dispatchEvent(new VisemeReset(remoteStreamStatus));
    }

    /**
     * Sends an Analytics event to the bridge. Diagnostic events whose name is on the bridge's RTC
     * event list are also copied to telemetry, and every event is then posted through the main
     * handler with the session taken from the holder array.
     */
    public final void dispatchEvent(final Analytics analytics) {
        final RemovableCallback contextHolder = this.contextHolder;
        final NativeCallBridge nativeCallBridge = (NativeCallBridge)contextHolder.activity;
        final RtcCallSession[] array = (RtcCallSession[])contextHolder.runnable;
        CrashUtils.checkParameterNotNull(nativeCallBridge, "this$0");
        CrashUtils.checkParameterNotNull(array, "$holder");
        // The session is read from the holder now, not when the posted task runs.
        final RtcCallSession rtcCallSession = array[0];
        if (analytics instanceof CaptureDiag) {
            final JSONObject data = ((CaptureDiag) analytics).data;
            final String optString = data.optString("event");
            CrashUtils.checkNotNull(optString);
            // optString returns an empty string for a missing event key, and the length check
            // rejects that.
            if (optString.length() > 0 && NativeCallBridge.rtcEventNames.contains(optString)) {
                final Map rtcKeyAliases = TelemetryClient.rtcKeyAliases;
                final TelemetryClient instance = TelemetryClient.instance;
                // Without a telemetry instance nothing is sent to telemetry, but the event is
                // still posted below.
                if (instance != null) {
                    final HashMap<String, Object> hashMap = new HashMap<>();
                    final Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        final String s = keys.next();
                        if (!CrashUtils.equalsNullSafe(s, "event")) {
                            final Object opt = data.opt(s);
                            // Only String, Number and Boolean values are copied; nested objects,
                            // arrays and JSONObject.NULL are left out.
                            if (opt instanceof String || opt instanceof Number || opt instanceof Boolean) {
                                CrashUtils.checkNotNull(s);
                                hashMap.put(s, opt);
                            }
                        }
                    }
                    // Error events also get trimmed copies of code and message when they are
                    // non-empty, plus the recoverable flag. For code " TIMEOUT " and an empty
                    // message, the map gains rtc_error_code TIMEOUT and no error_message.
                    if (CrashUtils.equalsNullSafe(optString, "rtc_error")) {
                        final String optString2 = data.optString("code");
                        CrashUtils.checkExpressionValueIsNotNull(optString2, "optString(...)");
                        final String string = StringsKt.trim((CharSequence) optString2).toString();
                        if (string.length() > 0) {
                            hashMap.put("rtc_error_code", string);
                        }
                        final String optString3 = data.optString("message");
                        CrashUtils.checkExpressionValueIsNotNull(optString3, "optString(...)");
                        final String string2 = StringsKt.trim((CharSequence) optString3).toString();
                        if (string2.length() > 0) {
                            hashMap.put("error_message", string2);
                        }
                        if (data.has("recoverable")) {
                            hashMap.put("rtc_error_recoverable", data.optBoolean("recoverable"));
                        }
                    }
                    instance.sendInBackground(Stability.STABILITY, optString, hashMap);
                }
            }
        }
        // Posted through the handler, so dispatchCallEvent runs later on the handler's thread,
        // after this method has returned.
        nativeCallBridge.mainHandler.post(() -> nativeCallBridge.dispatchCallEvent(analytics, rtcCallSession));
    }

    /**
     * Adds call_id when a call id is set and the session elapsed time when a start time is set,
     * each only if the caller has not supplied that key. It then dispatches the object as a
     * CaptureDiag.
     */
    public final void emitEvent(final JSONObject jsonObject) {
        try {
            if (this.callId.length() > 0) {
                if (!jsonObject.has("call_id")) {
                    jsonObject.put("call_id", (Object)this.callId);
                }
            }
            if (this.sessionStartedAtMs > 0L) {
                if (!jsonObject.has("rtc_session_elapsed_ms")) {
                    // For example, a start at 10000 and an elapsedRealtime of 12500 add 2500.
                    jsonObject.put("rtc_session_elapsed_ms", elapsedSinceStart(this, this.sessionStartedAtMs));
                }
            }
            this.dispatchEvent(new CaptureDiag(jsonObject));
        }
        catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Builds a diagnostic event with fixed motion-sync build details and a 48000 Hz sample rate.
     * When an analyzer is running, it adds the analyzer's current counters, per-vowel peak weights
     * and dominant-frame counts. It then applies the caller's pairs, which win on key clashes, and
     * emits the event.
     */
    public final void emitMotionSyncEvent(final String s, final Pair... array) {
        try {
            final MotionSyncAnalyzer rtcEngine = this.rtcEngine;
            NativeVisemeDiagnostics diagnostics = null;
            if (rtcEngine != null) {
                diagnostics = ((MotionSyncAnalyzer)rtcEngine).snapshot();
            }
            final JSONObject eventWithMotionSync = buildEvent(s, new Pair("live2d_motion_sync_native_version", "motionsync-native-5-r.2/bridge-v1"), new Pair("live2d_motion_sync_native_abi", "arm64-v8a"), new Pair("live2d_motion_sync_pcm_sample_rate_hz", 48000));
            if (diagnostics != null) {
                eventWithMotionSync.put("live2d_motion_sync_input_frames", diagnostics.inputFrames);
                eventWithMotionSync.put("live2d_motion_sync_analyzed_frames", diagnostics.analyzedFrames);
                eventWithMotionSync.put("live2d_motion_sync_emitted_frames", diagnostics.emittedFrames);
                eventWithMotionSync.put("live2d_motion_sync_dropped_samples", diagnostics.droppedSamples);
                eventWithMotionSync.put("live2d_motion_sync_max_queue_ms", diagnostics.maxQueueMs);
                eventWithMotionSync.put("live2d_motion_sync_invalid_frames", diagnostics.invalidFrames);
                eventWithMotionSync.put("live2d_motion_sync_max_a_weight", Float.valueOf(diagnostics.maxAWeight));
                eventWithMotionSync.put("live2d_motion_sync_max_i_weight", Float.valueOf(diagnostics.maxIWeight));
                eventWithMotionSync.put("live2d_motion_sync_max_u_weight", Float.valueOf(diagnostics.maxUWeight));
                eventWithMotionSync.put("live2d_motion_sync_max_e_weight", Float.valueOf(diagnostics.maxEWeight));
                eventWithMotionSync.put("live2d_motion_sync_max_o_weight", Float.valueOf(diagnostics.maxOWeight));
                eventWithMotionSync.put("live2d_motion_sync_dominant_a_frames", diagnostics.dominantAFrames);
                eventWithMotionSync.put("live2d_motion_sync_dominant_i_frames", diagnostics.dominantIFrames);
                eventWithMotionSync.put("live2d_motion_sync_dominant_u_frames", diagnostics.dominantUFrames);
                eventWithMotionSync.put("live2d_motion_sync_dominant_e_frames", diagnostics.dominantEFrames);
                eventWithMotionSync.put("live2d_motion_sync_dominant_o_frames", diagnostics.dominantOFrames);
                final Number analysisRateFps = diagnostics.analysisRateFps;
                // The analysis rate is added only when the analyzer reports one.
                if (analysisRateFps != null) {
                    eventWithMotionSync.put("live2d_motion_sync_analysis_rate_fps", analysisRateFps.doubleValue());
                }
            }
            for (int length = array.length, i = 0; i < length; ++i) {
                final Pair keyValue = array[i];
                final String s2 = (String)keyValue.getFirst();
                Object put = keyValue.getSecond();
                if (put == null) {
                    put = JSONObject.NULL;
                }
                eventWithMotionSync.put(s2, put);
            }
            emitEvent(eventWithMotionSync);
        }
        catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Queues the supplier, wrapped as a runnable, on the single worker thread; the caller does not
     * wait for it to run.
     */
    public final void runOnExecutor(final Function0 throwingSupplier) {
        try {
            this.workerExecutor.execute(new DeferredCallbackRunnable(throwingSupplier, 7));
        }
        catch (final RejectedExecutionException obj) {
            // A rejected task is dropped.
        }
    }

    /**
     * Ends the session once, and later calls return at once. Capture and analyzer state are
     * stopped and all three scheduled tasks are cancelled before the control channel is told, so
     * none of those tasks starts after this point. The transport then runs the state callback and
     * the room-leave check on its executor.
     */
    public final void endSession(final String reason, final boolean sendGoodbye, final boolean notifyRemote) {
        try {
            if (this.ended) {
                return;
            }
            // Set before any cleanup, so a call arriving while the cleanup is under way also
            // returns early.
            this.ended = true;
            this.stopRemoteCapture();
            final ScheduledFuture timeoutTask = this.timeoutTask;
            if (timeoutTask != null) {
                // cancel(false) lets a task that is already running finish but stops any later
                // run.
                timeoutTask.cancel(false);
            }
            this.timeoutTask = null;
            final ScheduledFuture reconnectTask = this.reconnectTask;
            if (reconnectTask != null) {
                reconnectTask.cancel(false);
            }
            this.reconnectTask = null;
            final ScheduledFuture heartbeatTask = this.heartbeatTask;
            if (heartbeatTask != null) {
                heartbeatTask.cancel(false);
            }
            this.heartbeatTask = null;
            // With a goodbye, the control channel is sent {type: goodbye, reason} under its lock,
            // and the results go to forwarder kind 4; without a goodbye, the control session is
            // closed directly.
            if (sendGoodbye) {
                final RealtimeControlClient controlClient = this.controlClient;
                final CallEventForwarder goodbyeSink = new CallEventForwarder(this, 4);
                final RealtimeControlClient realtimeControlClient = (RealtimeControlClient) controlClient;
                CrashUtils.checkParameterNotNull(reason, "reason");
                synchronized (realtimeControlClient.lock) {
                    final JSONObject put = new JSONObject().put("type", (Object)"goodbye").put("reason", (Object)reason);
                    CrashUtils.checkExpressionValueIsNotNull(put, "put(...)");
                    realtimeControlClient.sendAndReport(put, goodbyeSink);
                }
            }
            else {
                ((RealtimeControlClient) this.controlClient).closeSession();
            }
            final RtcClient transport = this.transport;
            final RtcCallStateCallback rtcCallStateCallback = new RtcCallStateCallback(this, reason, notifyRemote);
            final RtcClient rtcClient = (RtcClient) transport;
            // The state callback carries the reason and notifyRemote and is queued before the
            // leave check. That check (TimeoutCheckTask kind 0) leaves the room unless the
            // transport still needs release.
            rtcClient.runOnExecutor(new RtcCallbackTask(rtcClient, 21, rtcCallStateCallback));
            final RtcClient rtcClient2 = (RtcClient) this.transport;
            rtcClient2.runOnExecutor(new TimeoutCheckTask(rtcClient2, 0));
        }
        catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Completes the pending callback at most once. The field is cleared before the callback runs,
     * so a call made from inside the callback, or any later call, does nothing.
     */
    public final void finishPending(final NativeRtcCallSessionError nativeRtcCallSessionError) {
        final Function1 pendingCallback = this.pendingCallback;
        if (pendingCallback == null) {
            return;
        }
        this.pendingCallback = null;
        pendingCallback.invoke(nativeRtcCallSessionError);
    }

    /**
     * Fails the call in a fixed order. It records the code, then resets the analyzer state with
     * ERROR so any VisemeReset carries that status. It then dispatches a non-recoverable
     * ErrorEvent and ends the session with notifyRemote set, and only after that fails the pending
     * callback with the same code and message.
     */
    public final void failWithError(final String code, final String message, final String reason, final boolean sendGoodbye) {
        this.lastErrorCode = code;
        this.setState(RemoteStreamStatus.ERROR);
        this.dispatchEvent(new ErrorEvent(code, message, false));
        this.endSession(reason, sendGoodbye, true);
        this.finishPending(new NativeRtcCallSessionError(code, message));
    }

    /**
     * started is set before the call starts. sessionId and mediaMode must be non-null; the caller name is
     * passed on unchecked. Connected is dispatched as soon as startConnectedCall returns.
     */
    public final void startSession() {
        this.started = true;
        final ImageUploader imageUploader = this.imageUploader;
        final String sessionId = this.sessionId;
        final String token = this.callTag;
        final MediaMode mediaMode = this.mediaMode;
        // Forwarder kind 5 is the event sink handed to the connected call below.
        final CallEventForwarder rtcEventSink = new CallEventForwarder(this, 5);
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        CrashUtils.checkParameterNotNull(mediaMode, "mediaMode");
        final ConcurrentHashMap activeSessions = CallForegroundService.Companion.getActiveSessions();
        CallUtils.startConnectedCall(imageUploader.context, sessionId, token, mediaMode, rtcEventSink);
        this.dispatchEvent(new Connected(this.videoEnabled));
    }

    /**
     * Always resets the analyzer state with ENDED. When remote PCM capture is on, it also turns
     * capture off on the transport's executor and blocks until that task finishes.
     */
    public final void stopRemoteCapture() {
        this.setState(RemoteStreamStatus.ENDED);
        if (!this.pcmCaptureEnabled) {
            return;
        }
        // The flag is cleared before the task runs, so a failed disable still leaves it false and
        // a repeat call does not submit again.
        this.pcmCaptureEnabled = false;
        final RtcClient rtcClient = (RtcClient) this.transport;
        final ParticipantUpdateTask participantUpdateTask = new ParticipantUpdateTask(rtcClient, 0);
        final Future<?> future = rtcClient.executor.submit(participantUpdateTask);
        try {
            future.get();
        }
        catch (final Exception ex) {
            // Execution failures and interruption both surface as IllegalStateException, with the
            // cause attached.
            throw new IllegalStateException("disableRemotePcmCapture failed: " +
                    ex.getMessage(), ex);
        }
    }

    /**
     * Asks the transport to switch the audio route by submitting a route task to its executor and
     * blocking on the result; a missing transport gives false.
     */
    public final boolean switchRoute(final String s) {
        CrashUtils.checkParameterNotNull(s, "route");
        final RtcClient transport = this.transport;
        final RtcClient defaultDispatchers = transport;
        boolean booleanValue = false;
        if (defaultDispatchers == null) {
            return false;
        }
        final RtcClient rtcClient = (RtcClient) defaultDispatchers;
        final CallStateTask callStateTask = new CallStateTask(rtcClient, 2, s);
        final Future<?> future = rtcClient.executor.submit(callStateTask);
        try {
            final Object value = future.get();
            CrashUtils.checkNotNull(value);
            // The task's result must be a Boolean; any other type throws ClassCastException, which
            // the catch below turns into false.
            booleanValue = (Boolean)value;
        }
        catch (final Exception ex) {
            // A failed switch is reported as false.
        }
        return booleanValue;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
