/*
 * Finishes a native call start once the RTC permission check has answered. A non-null argument is
 * a permission error code, which becomes an error reply to the page. Null means permissions are
 * granted: any current session is ended as superseded, and a new RtcCallSession is built from the
 * bridge's control client and overlay plus fresh helper objects. The new session is installed on
 * the bridge and audio dialing is set up. If setup fails, the bridge is reset and an IO_ERROR
 * reply is sent; otherwise the start request runs on the session's executor and its outcome
 * reaches the page through a mode 0 ResultCallback.
 */
package app.bridge;

import android.content.Context;

import app.crash3.CrashUtils;
import app.rtc.CallExperience;
import app.rtc.CallSettings;
import app.rtc.ImageUploader;
import app.rtc.MediaMode;
import app.rtc.VideoOverlayController;
import app.rtc.PermissionProbe;
import app.rtc.RealtimeControlClient;
import app.rtc.RtcCallSession;
import app.rtc.RtcCallStartTask;
import app.rtc.RtcClient;
import app.webview2.RemovableCallback;
import app.webview2.RtcCallbackTask;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;
import org.json.JSONObject;
import kotlin.text.StringsKt;

public final class RtcStartTask extends Lambda implements Function1 {
    public final NativeCallBridge bridge;
    public final String callId;
    public final String sessionId;
    public final String token;
    public final String direction;
    public final String callSource;
    public final String extra;
    public final MediaMode mediaMode;
    public final CallExperience callExperience;
    public final CallSettings callbacks;

    public RtcStartTask(NativeCallBridge bridge, String callId, String sessionId, String token, String direction, String callSource, String extra, MediaMode mediaMode, CallExperience callExperience, CallSettings callbacks) {
        super(1);
        this.bridge = bridge;
        this.callId = callId;
        this.sessionId = sessionId;
        this.token = token;
        this.direction = direction;
        this.callSource = callSource;
        this.extra = extra;
        this.mediaMode = mediaMode;
        this.callExperience = callExperience;
        this.callbacks = callbacks;
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            String error = (String) p1;
            // The labelled block lets either setup failure skip the start request with break start
            // while still returning Unit.
            start: {
                if (error != null) {
                    String message;
                    // Switches on the string's hash and confirms each case with equals. Any
                    // unknown code, or a hash match with different text, falls back to the generic
                    // message.
                    switch (error.hashCode()) {
                        case -1371216527:
                            if (error.equals("CAMERA_PERMISSION_DENIED")) {
                                message = "Please grant camera permission";
                                break;
                            } else {
                                message = "RTC permission request failed";
                                break;
                            }
                            
                        case 1090833797:
                            if (error.equals("RTC_PERMISSION_REQUEST_IN_PROGRESS")) {
                                message = "Another RTC permission request is in progress";
                                break;
                            } else {
                                message = "RTC permission request failed";
                                break;
                            }
                            
                        case 1215781875:
                            if (error.equals("MIC_PERMISSION_DENIED")) {
                                message = "Please grant microphone permission";
                                break;
                            } else {
                                message = "RTC permission request failed";
                                break;
                            }
                            
                        default:
                            message = "RTC permission request failed";
                            break;
                    }
                    NativeCallBridge bridge = this.bridge;
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("code", error);
                    errorJson.put("message", message);
                    // The reply is keyed by callId, the same id the success path answers with, and
                    // carries the raw code next to the readable message.
                    bridge.dispatchBridgeResult(callId, HashUtil.createResponseString("ok", false, "error", errorJson, "toString(...)"));
                } else {
                    NativeCallBridge bridge = this.bridge;
                    RtcCallSession previous = bridge.session;
                    if (previous != null) {
                        // The old session is torn down on two threads: an EndCallTask is posted to
                        // the main handler, and a callback with the reason superseded runs on the
                        // session's own executor.
                        bridge.mainHandler.post(new EndCallTask(bridge, previous, 1));
                        previous.runOnExecutor(new RtcCallbackTask(previous, 11, "superseded"));
                    }
                    // Cleared here so that, if building the new session throws, the bridge is not
                    // left pointing at the superseded one.
                    bridge.session = null;
                    // Lets the session callback reach the session created below.
                    RtcCallSession[] sessionRef = new RtcCallSession[1];
                    Context context = bridge.context;
                    // Takes the text before the first hyphen. "0.6.1" has no hyphen, so the whole
                    // string is kept; the empty check only matters for a value that starts with a
                    // hyphen.
                    String baseVersion = StringsKt.substringBefore("0.6.1", "-", "0.6.1");
                    String version = baseVersion.isEmpty() ? "0.6.1" : baseVersion;
                    RealtimeControlClient controlClient = bridge.controlClient;
                    // The callback gets the one-element array instead of the session, because the
                    // session does not exist yet; the array is filled in right after construction.
                    RemovableCallback sessionCallback = new RemovableCallback(bridge, sessionRef);
                    CrashUtils.checkParameterNotNull(context, "context");
                    CrashUtils.checkParameterNotNull(mediaMode, "initialMediaMode");
                    Context applicationContext = context.getApplicationContext();
                    RtcClient rtcClient = new RtcClient(applicationContext);
                    CrashUtils.checkNotNull(applicationContext);
                    VideoOverlayController overlayController = bridge.videoOverlay;
                    ImageUploader imageUploader = new ImageUploader(applicationContext);
                    PermissionProbe micProbe = new PermissionProbe(applicationContext, 0);
                    PermissionProbe cameraProbe = new PermissionProbe(applicationContext, 1);
                    RtcCallSession session = new RtcCallSession(version, controlClient, rtcClient, imageUploader, micProbe, cameraProbe, overlayController, sessionCallback, mediaMode);
                    sessionRef[0] = session;
                    // Installed on the bridge before dialing setup; both failure paths below undo
                    // this by clearing it and resetting call state.
                    bridge.session = session;
                    com.ralnevan.lite.AppSupport.Companion.updateActivityFlag(true);
                    try {
                        // A non-null return is an error message. Both that case and a thrown
                        // exception lead to the same cleanup and an IO_ERROR reply, with a
                        // fallback message when the exception has none.
                        String setupError = bridge.startDialingSession();
                        if (setupError != null) {
                            bridge.session = null;
                            bridge.resetCallState();
                            bridge.dispatchBridgeResult(callId, CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, setupError, null));
                            break start;
                        }
                    } catch (Exception e) {
                        bridge.session = null;
                        bridge.resetCallState();
                        String setupMessage = e.getMessage();
                        bridge.dispatchBridgeResult(callId, CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, setupMessage == null ? "Native RTC audio setup failed" : setupMessage, null));
                        break start;
                    }
                    // Built with the new session so that, on failure, ResultCallback clears the
                    // bridge only if this session is still the current one.
                    ResultCallback onStarted = new ResultCallback(bridge, session, callId, 0);
                    CrashUtils.checkParameterNotNull(sessionId, "sessionId");
                    CrashUtils.checkParameterNotNull(token, "token");
                    CrashUtils.checkParameterNotNull(direction, "direction");
                    CrashUtils.checkParameterNotNull(callExperience, "callExperience");
                    // The start request runs on the session's executor, not on this thread, and
                    // its result comes back through onStarted.
                    session.runOnExecutor(new RtcCallStartTask(session, onStarted, sessionId, extra, mediaMode, callExperience, callbacks, direction, callSource, token));
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Rethrows the caught Throwable unwrapped, so a JSONException from building replies needs no
     * throws clause on invoke.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
