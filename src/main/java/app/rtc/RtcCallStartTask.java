/*
 * Starts an RTC call in two steps, chosen by kind. Kind 0 takes a start request: it claims the
 * session's single pending callback, resets all per-call state, and checks the call experience and
 * permissions. It then arms a two-second timeout and asks CallUtils.startDialingCall to bring up
 * the foreground service, passing an AudioFrameUploadTask as the callback. Kind 1 runs with the
 * service-start outcome: it cancels that timeout, then either reports a failure or configures the
 * RealtimeControlClient and opens its WebSocket control channel with a hello timeout. Both kinds
 * read and write the shared RtcCallSession, and kind 1 does nothing once the session is marked
 * ended.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import app.crash3.CrashUtils;
import android.os.SystemClock;

import com.solmerel.isle.call.CallForegroundService;
import app.call.CallUtils;
import app.webview2.BridgeTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import okhttp3.Request;
import okhttp3.WebSocket;
import app.bridge.ResultCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class RtcCallStartTask extends Lambda implements Function0 {
    public final int kind;
    public final RtcCallSession callSession;
    public final Object sessionHandle;
    public final String sessionId;
    public final MediaMode mediaMode;
    public final String callId;
    public final String direction;
    public final String inviteId;
    public final String callerInfo;
    public final CallExperience callExperience;
    public final CallSettings s2sVoiceSetting;

    /**
     * Kind 0 constructor: resultCallback receives either the start outcome or an error, and is
     * kept as the session's pending callback.
     */
    public RtcCallStartTask(RtcCallSession rtcCallSession, ResultCallback resultCallback, String sessionId, String callId, MediaMode mediaMode, CallExperience callExperience, CallSettings callSettings, String direction, String inviteId, String callerInfo) {
        super(0);
        this.kind = 0;
        this.callSession = rtcCallSession;
        this.sessionHandle = resultCallback;
        this.sessionId = sessionId;
        this.callId = callId;
        this.mediaMode = mediaMode;
        this.callExperience = callExperience;
        this.s2sVoiceSetting = callSettings;
        this.direction = direction;
        this.inviteId = inviteId;
        this.callerInfo = callerInfo;
    }

    /**
     * Kind 1 constructor: result is the raw outcome of starting the foreground service, either a
     * value or a kotlin.Result.Failure; the other arguments arrive in a different order from kind
     * 0 but fill the same fields.
     */
    public RtcCallStartTask(RtcCallSession rtcCallSession, Object result, String sessionId, MediaMode mediaMode, String callId, String direction, String inviteId, String callerInfo, CallExperience callExperience, CallSettings callSettings) {
        super(0);
        this.kind = 1;
        this.callSession = rtcCallSession;
        this.sessionHandle = result;
        this.sessionId = sessionId;
        this.mediaMode = mediaMode;
        this.callId = callId;
        this.direction = direction;
        this.inviteId = inviteId;
        this.callerInfo = callerInfo;
        this.callExperience = callExperience;
        this.s2sVoiceSetting = callSettings;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                runTask();
                return Unit.INSTANCE;
            default:
                runTask();
                return Unit.INSTANCE;
        }
    }

    public final void runTask() {
        switch (this.kind) {
            case 0: {
                RtcCallSession session = this.callSession;
                // Only one start may be pending: a second request is answered on its own callback
                // and leaves the first request's callback and the session state untouched.
                if (session.pendingCallback != null) {
                    ((Function1) this.sessionHandle).invoke(new NativeRtcCallSessionError("RTC_CONTROL_FAILED", "Another start is in progress"));
                    return;
                }
                session.pendingCallback = (Function1) this.sessionHandle;
                session.sessionId = this.sessionId;
                session.callTag = this.callId;
                session.mediaMode = this.mediaMode;
                // Every flag, timestamp and counter is reset so that end-of-call metrics describe
                // only this call. Setting endedDispatched back to false rearms the single Ended dispatch.
                session.ended = false;
                session.joined = false;
                session.publishing = false;
                session.remoteJoined = false;
                session.started = false;
                session.endedDispatched = false;
                session.answerGate = false;
                session.reconnecting = false;
                session.callId = "";
                session.stats = null;
                session.metrics = null;
                session.turnControllerMode = null;
                session.callMode = this.callExperience;
                session.callSettings = this.s2sVoiceSetting;
                // Both start timestamps use elapsedRealtime, which keeps counting through deep
                // sleep and ignores wall-clock changes, so later durations are all measured
                // against the same clock.
                session.sessionStartedAtMs = SystemClock.elapsedRealtime();
                session.connectedAtMs = 0L;
                session.lastStateChangeAtMs = SystemClock.elapsedRealtime();
                session.roomJoinedAtMs = 0L;
                session.firstRemoteAudioAtMs = 0L;
                session.firstLocalAudioAtMs = 0L;
                session.ttsCount = 0;
                session.badNetworkQualityCount = 0;
                session.errorCount = 0;
                session.lastErrorCode = "";
                session.setState(RemoteStreamStatus.ENDED);
                session.pendingUtterance = null;
                session.pendingUtteranceId = null;
                session.speaking = false;
                session.speakingSinceMs = 0L;
                // A leftover speaking timeout is cancelled without interrupting it if it is
                // already running, and its handle is cleared, so it cannot act on the new call.
                Future speakingTimeout = session.speakingTimeout;
                if (speakingTimeout != null) {
                    speakingTimeout.cancel(false);
                }
                session.speakingTimeout = null;
                // Validation runs after the reset, so the failure path works on clean state; the
                // pending callback gets the error first, and then endSession is called with reason
                // invalid_call_experience and both flags false.
                if (!CrashUtils.canUseCallExperience(this.mediaMode, this.callExperience, this.s2sVoiceSetting)) {
                    session.finishPending(new NativeRtcCallSessionError("RTC_CONTROL_FAILED", "Invalid call experience and s2s voice combination"));
                    session.endSession("invalid_call_experience", false, false);
                    return;
                }
                // The booleans returned by session.onConnected and, for video calls only,
                // session.onDisconnected are recorded as the microphone and camera permission
                // results; audio calls count the camera as granted, so it cannot block them.
                boolean micGranted = (Boolean) session.onConnected.invoke();
                MediaMode video = MediaMode.VIDEO;
                boolean cameraGranted;
                if (this.mediaMode == video) {
                    cameraGranted = (Boolean) session.onDisconnected.invoke();
                } else {
                    cameraGranted = true;
                }
                Pair[] startFields = new Pair[5];
                startFields[0] = new Pair("direction", this.direction);
                String invite = this.inviteId;
                // has_invite_id is true only for a non-null, non-empty invite id; an empty string
                // reports false.
                Boolean hasInviteId = invite != null && invite.length() > 0;
                startFields[1] = new Pair("has_invite_id", hasInviteId);
                startFields[2] = new Pair("media_mode", this.mediaMode.value);
                startFields[3] = new Pair("mic_permission_granted", Boolean.valueOf(micGranted));
                startFields[4] = new Pair("camera_permission_granted", Boolean.valueOf(cameraGranted));
                session.emitEvent(RtcCallSession.buildEvent("rtc_session_start", startFields));
                String mediaModeValue = this.mediaMode.value;
                // The microphone is checked before the camera, so when both are denied, only
                // MIC_PERMISSION_DENIED is recorded, emitted as a non-recoverable rtc_error and
                // returned to the caller.
                if (!micGranted) {
                    session.lastErrorCode = "MIC_PERMISSION_DENIED";
                    Pair[] errorFields = new Pair[3];
                    errorFields[0] = new Pair("code", "MIC_PERMISSION_DENIED");
                    errorFields[1] = new Pair("message", "Microphone permission not granted");
                    errorFields[2] = new Pair("recoverable", Boolean.FALSE);
                    session.emitEvent(RtcCallSession.buildEvent("rtc_error", errorFields));
                    session.finishPending(new NativeRtcCallSessionError("MIC_PERMISSION_DENIED", "Please grant microphone permission in Settings"));
                    session.endSession("mic_permission_denied", false, false);
                } else if (this.mediaMode == video && !cameraGranted) {
                    session.lastErrorCode = "CAMERA_PERMISSION_DENIED";
                    Pair[] errorFields = new Pair[3];
                    errorFields[0] = new Pair("code", "CAMERA_PERMISSION_DENIED");
                    errorFields[1] = new Pair("message", "Camera permission not granted");
                    errorFields[2] = new Pair("recoverable", Boolean.FALSE);
                    session.emitEvent(RtcCallSession.buildEvent("rtc_error", errorFields));
                    session.finishPending(new NativeRtcCallSessionError("CAMERA_PERMISSION_DENIED", "Please grant camera permission in Settings"));
                    session.endSession("camera_permission_denied", false, false);
                } else {
                    // Fails the start if the foreground service has not come up within two seconds
                    String timeoutSessionId = this.sessionId;
                    MediaMode timeoutMediaMode = this.mediaMode;
                    // The timeout fires on schedulerExecutor but hands its work back through
                    // runOnExecutor as BridgeTask kind 9; the future is saved in timeoutTask so
                    // kind 1 can cancel it when the service result arrives.
                    Runnable timeoutTask = () -> session.runOnExecutor(new BridgeTask(session, timeoutSessionId, timeoutMediaMode, 9));
                    session.timeoutTask = session.schedulerExecutor.schedule(timeoutTask, 2000L, TimeUnit.MILLISECONDS);
                    // AudioFrameUploadTask receives every start parameter and is handed to
                    // startDialingCall as its callback.
                    AudioFrameUploadTask callback = new AudioFrameUploadTask(this.callExperience, session, this.mediaMode, this.s2sVoiceSetting, this.sessionId, this.callId, this.callerInfo, this.direction, this.inviteId);
                    ImageUploader uploader = session.imageUploader;
                    ConcurrentHashMap activeSessions = CallForegroundService.Companion.getActiveSessions();
                    CallUtils.startDialingCall(uploader.context, this.sessionId, this.callId, this.mediaMode, callback);
                }
                return;
            }
            default: {
                // A result that arrives after the session ended is ignored, so a late service
                // start cannot reopen a finished call.
                if (this.callSession.ended) {
                    return;
                }
                RtcCallSession session = this.callSession;
                Future startTimeout = session.timeoutTask;
                // Cancelling the start timeout without interruption and clearing its handle stops
                // the two-second failure path from also firing.
                if (startTimeout != null) {
                    startTimeout.cancel(false);
                }
                session.timeoutTask = null;
                Object result = this.sessionHandle;
                if (result instanceof kotlin.Result.Failure) {
                    Throwable failure = Outcome.exceptionOf(result);
                    String message;
                    // The failure message falls back to "foreground service failed" when the
                    // throwable or its message is null.
                    if (failure == null || (message = failure.getMessage()) == null) {
                        message = "foreground service failed";
                    }
                    String mediaModeValue = this.mediaMode.value;
                    RtcCallSession.reportForegroundServiceFailure(session, message);
                } else {
                    String mediaModeValue = this.mediaMode.value;
                    RealtimeControlClient controlClient = session.controlClient;
                    String baseUrl = session.baseUrl;
                    String sessionId = this.sessionId;
                    // In this kind the constructor stores the token, direction and join extra in these fields
                    String token = this.direction;
                    String direction = this.inviteId;
                    String joinExtra = this.callerInfo;
                    // ClientInfo pairs the session token with this task's media mode and call
                    // experience, and the checks below compare its fields with the requested ones.
                    ClientInfo config = new ClientInfo(session.sessionToken, this.mediaMode, this.callExperience);
                    MediaMode mediaMode = this.mediaMode;
                    CallExperience callExperience = this.callExperience;
                    CallSettings callSettings = this.s2sVoiceSetting;
                    RealtimeControlClient client = (RealtimeControlClient) controlClient;
                    // All control-client state changes happen under client.lock, the same lock the
                    // hello timeout takes, so resetting helloReceived and checking it cannot
                    // interleave.
                    synchronized (client.lock) {
                        // helloReceived and closed are reset so the new channel starts
                        // unauthenticated and open, and any earlier pending timeout is cancelled
                        // before validation so it cannot fail the new attempt.
                        client.helloReceived = false;
                        client.closed = false;
                        client.mediaMode = mediaMode;
                        client.callExperience = callExperience;
                        client.s2sVoice = callSettings;
                        client.cancelPendingTimeout();
                        // Checks run in order and stop at the first failure: blank session id,
                        // blank token, blank direction, media mode mismatch, call experience
                        // mismatch, then an invalid experience and voice combination.
                        // StringsKt.isBlank treats whitespace-only text as blank.
                        if (StringsKt.isBlank(sessionId)) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "session_id is required"));
                        } else if (StringsKt.isBlank(token)) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "token is required"));
                        } else if (StringsKt.isBlank(direction)) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "direction is required"));
                        } else if (config.mediaMode != mediaMode) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "Client media mode does not match requested media mode"));
                        } else if (config.callExperience != callExperience) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "Client call experience does not match requested call experience"));
                        } else if (!CrashUtils.canUseCallExperience(mediaMode, callExperience, callSettings)) {
                            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "Invalid call experience and s2s voice combination"));
                        } else {
                            String url = RealtimeControlClient.buildWebSocketUrl(baseUrl, sessionId);
                            // buildWebSocketUrl returns null for an unusable base URL, which fails
                            // the channel instead of opening a socket.
                            if (url == null) {
                                client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "Invalid control base URL. HTTPS origin is required."));
                            } else {
                                Request.Builder builder = new Request.Builder();
                                builder.url(url);
                                Request request = builder.build();
                                String joinMessage = client.buildAuthMessage(token, direction, joinExtra, config);
                                WebSocket socket = client.socket;
                                // Any existing socket is cancelled before the new one replaces it,
                                // so only one control channel stays open on this client.
                                if (socket != null) {
                                    socket.cancel();
                                }
                                // ControlChannelListener is given the auth message built from the
                                // token, direction, join extra and config.
                                client.socket = client.socketConfig.newWebSocket(request, new ControlChannelListener(client, joinMessage));
                                // Cancelling again just before scheduling ensures pendingFuture
                                // holds only the hello timeout for this socket.
                                client.cancelPendingTimeout();
                                // No valid hello within connectTimeoutMs fails the channel as an auth timeout.
                                Runnable connectTimeoutTask = () -> {
                                    synchronized (client.lock) {
                                        if (!client.helloReceived) {
                                            client.failSession(new NativeRtcControlError("RTC_AUTH_TIMEOUT", "RTC control channel timed out waiting for hello"));
                                        }
                                    }
                                };
                                // connectTimeoutMs comes from the client, and the timeout is
                                // scheduled on the client's own executor, not on the session's.
                                client.pendingFuture = client.executor.schedule(connectTimeoutTask, client.connectTimeoutMs, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
