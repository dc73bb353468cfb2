/*
 * Runs one of three deferred actions, picked by label: launching a WeChat payment request for a
 * PaymentBridge, handling a first-frame notification from an RtcClient, or starting an RTC room
 * join for an RtcClient. The four Object fields hold different types for each label, and each
 * branch casts them itself. A failed payment launch is reported to the bridge's eventSink and then
 * resolved through PaymentBridge.takePending. A failed join is reported to the caller's callback
 * or through RtcClient.finishConnect. Any throwable, checked or not, leaves execute unchanged
 * through sneakyThrow.
 */
package app.bridge;

import android.util.Log;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioPropertiesConfig;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.type.AudioProfileType;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.FirstFramePlayState;

import org.json.JSONObject;

import app.crash3.CrashUtils;
import app.rtc.MediaMode;
import app.rtc.NativeRtcJoinOptions;
import app.rtc.NativeRtcJoinPayload;
import app.rtc.RtcClient;
import app.rtc.RtcException;
import kotlin.jvm.internal.Lambda;
import app.rtc.Outcome;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import java.util.LinkedHashMap;
import app.util.HashUtil;

public final class BridgeActionTask extends Lambda implements Function0 {
    /**
     * Label 0 is the payment launch, 1 is the first-frame notification, and any other value is the
     * room join.
     */
    public final int label;
    /**
     * PaymentBridge for label 0, RtcClient otherwise.
     */
    public final Object owner;
    /**
     * WechatPayRequest for label 0, StreamInfo for label 1, the join result callback (Function1)
     * otherwise.
     */
    public final Object arg;
    /**
     * Request id String for label 0, user id for label 1, NativeRtcJoinPayload otherwise.
     */
    public final Object text;
    /**
     * Order number String (may be null) for label 0, FirstFramePlayState for label 1,
     * NativeRtcJoinOptions otherwise.
     */
    public final Object extra;

    public BridgeActionTask(Object owner, Object arg, Object text, Object extra, int i) {
        super(0);
        this.label = i;
        this.owner = owner;
        this.arg = arg;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Fixes label 1. The user id goes into text and the stream info into arg, which is not the
     * positional order of the generic constructor.
     */
    public BridgeActionTask(RtcClient rtcClient, String userId, StreamInfo streamInfo, FirstFramePlayState firstFramePlayState) {
        super(0);
        this.label = 1;
        this.owner = rtcClient;
        this.text = userId;
        this.arg = streamInfo;
        this.extra = firstFramePlayState;
    }

    @Override // functions.Callback
    public final Object invoke() {
        Object unit = Unit.INSTANCE;
        // Every label ends in execute, which makes the real switch, and the result is always Unit.
        switch (this.label) {
            case 0:
                execute();
                return unit;
            case 1:
                execute();
                return unit;
            default:
                execute();
                return unit;
        }
    }

    public final void execute() {
        // The catch-all lets JSONException from JSONObject.put escape through sneakyThrow, even
        // though invoke declares no checked exceptions.
        try {
            switch (this.label) {
                case 0: {
                    PaymentBridge bridge = (PaymentBridge) this.owner;
                    WechatPayRequest request = (WechatPayRequest) this.arg;
                    boolean success;
                    String errorCode;
                    try {
                        // A false result keeps errorCode "send_req_failed" and a thrown exception
                        // sets "sdk_exception". errorCode is reported only when success is false.
                        success = (Boolean) bridge.sdkCallback.invoke(request);
                        errorCode = "send_req_failed";
                    } catch (Exception ex) {
                        Log.e("BridgePayment", "WeChat SDK call failed", ex);
                        errorCode = "sdk_exception";
                        success = false;
                    }
                    Function2 dispatcher = bridge.eventSink;
                    String orderNo = (String) this.extra;
                    // LinkedHashMap keeps the order stage, status, order_no, error_code. For
                    // example, a failed launch without an order number gives {stage=sdk,
                    // status=failed, error_code=send_req_failed}.
                    LinkedHashMap extras = new LinkedHashMap();
                    extras.put("stage", "sdk");
                    extras.put("status", success ? "success" : "failed");
                    if (orderNo != null) {
                        extras.put("order_no", orderNo);
                    }
                    if (!success) {
                        extras.put("error_code", errorCode);
                    }
                    dispatcher.invoke("sdk_launch_result", extras);

                    // takePending resolves the page request only if the pending request still has
                    // this id. If it was already taken or replaced, nothing is dispatched here.
                    if (!success) {
                        String requestId = (String) this.text;
                        JSONObject error = new JSONObject();
                        error.put("code", "PAYMENT_FAILED");
                        // User-facing message shown in the page's error result.
                        error.put("message", "无法拉起微信支付，请确认已安装微信后重试");
                        PaymentBridge.takePending(bridge, requestId, HashUtil.resultJson("ok", false, "error", error, "toString(...)"));
                    }
                    return;
                }
                case 1: {
                    // First-frame notification: the event values are only read.
                    String userId = ((StreamInfo) this.arg).userId;
                    ((FirstFramePlayState) this.extra).value();
                    CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                    return;
                }
                default: {
                    Function1 function1 = (Function1) this.arg;
                    RtcClient client = (RtcClient) this.owner;
                    // A client flagged needsRelease is rejected before any client state is
                    // touched.
                    if (client.needsRelease) {
                        function1.invoke(new Outcome(CrashUtils.toFailure(new RtcException("RTC_ENGINE_ERROR", "VolcRtcClient is already destroyed"))));
                        return;
                    }
                    NativeRtcJoinPayload payload = (NativeRtcJoinPayload) this.text;
                    // All four payload strings must be non-empty, and one empty string fails the
                    // join. Only length is checked, so a whitespace-only value passes.
                    if (!(payload.appId.length() > 0) || !(payload.roomId.length() > 0) || !(payload.userId.length() > 0) || !(payload.token.length() > 0)) {
                        function1.invoke(new Outcome(CrashUtils.toFailure(new RtcException("RTC_JOIN_FAILED", "Invalid RTC join payload"))));
                        return;
                    }
                    // A non-null pendingCallback means an earlier join still holds the client, so
                    // this join is refused instead of overwriting it.
                    if (client.pendingCallback != null) {
                        function1.invoke(new Outcome(CrashUtils.toFailure(new RtcException("RTC_JOIN_FAILED", "A join operation is already in progress"))));
                        return;
                    }
                    NativeRtcJoinOptions options = (NativeRtcJoinOptions) this.extra;
                    // VIDEO mode cannot proceed without a preview target, while other modes ignore
                    // it.
                    if (options.mediaMode == MediaMode.VIDEO && options.previewTarget == null) {
                        function1.invoke(new Outcome(CrashUtils.toFailure(new RtcException("RTC_VIDEO_PREVIEW_FAILED", "Video preview target is required"))));
                        return;
                    }
                    // Past this point the callback is stored on the client, and later failures go
                    // through RtcClient.finishConnect with the client rather than calling
                    // function1 directly. The flags below are cleared so a previous session's
                    // video and preview state does not carry into this join.
                    client.pendingCallback = function1;
                    client.session = payload;
                    client.stats = options;
                    client.joined = false;
                    client.videoPublishing = false;
                    client.videoCaptureActive = false;
                    client.videoPublished = false;
                    client.previewActive = false;
                    client.captureProfile = null;
                    client.previewCanvas = null;
                    client.captureStarted = false;

                    CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                    client.cameraId = cameraId;
                    String mediaMode = options.mediaMode.value;

                    EngineConfig config = new EngineConfig();
                    config.context = client.context;
                    config.appID = payload.appId;
                    config.parameters = new JSONObject();
                    // videoObserver becomes the engine's event handler. A null engine ends the
                    // connect attempt with RTC_ENGINE_ERROR.
                    RTCEngine engine = RTCEngine.createRTCEngine(config, client.videoObserver);
                    if (engine == null) {
                        RtcClient.finishConnect(client, CrashUtils.toFailure(new RtcException("RTC_ENGINE_ERROR", "Failed to create RTCEngine")));
                        return;
                    }
                    client.engine = engine;

                    // Audio setup failures (negative results) go to reportError but do not abort
                    // the join.
                    int scenarioResult = engine.setAudioScenario(AudioScenarioType.DEFAULT);
                    if (scenarioResult < 0) {
                        RtcClient.reportError(client, new RtcException("RTC_ENGINE_ERROR", HashUtil.concat("setAudioScenario failed: ", scenarioResult)));
                    }

                    int profileResult = engine.setAudioProfile(AudioProfileType.AUDIO_PROFILE_HD_MONO);
                    if (profileResult < 0) {
                        RtcClient.reportError(client, new RtcException("RTC_ENGINE_ERROR", HashUtil.concat("setAudioProfile failed: ", profileResult)));
                    }

                    int reportResult = engine.enableAudioPropertiesReport(new AudioPropertiesConfig(200, false, false));
                    if (reportResult < 0) {
                        RtcClient.reportError(client, new RtcException("RTC_ENGINE_ERROR", HashUtil.concat("enableAudioPropertiesReport failed: ", reportResult)));
                    }

                    // A null room ends the connect attempt with RTC_JOIN_FAILED. The engine stays
                    // stored on the client.
                    RTCRoom room = engine.createRTCRoom(payload.roomId);
                    if (room == null) {
                        RtcClient.finishConnect(client, CrashUtils.toFailure(new RtcException("RTC_JOIN_FAILED", "Failed to create RTC room")));
                        return;
                    }

                    client.room = room;
                    // The room handler is registered before joinRoom so that events caused by the
                    // join have a receiver.
                    room.setRTCRoomEventHandler(client.remoteObserver);
                    engine.setDefaultAudioRoute(client.audioRoute);
                    String routeName = client.audioRoute.name();

                    RTCRoomConfig roomConfig = new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_COMMUNICATION, payload.userId, false, false, true, false);
                    // A negative result fails at once. A non-negative result returns with
                    // pendingCallback still set, and this task never invokes it on that path.
                    int joinResult = room.joinRoom(payload.token, new UserInfo(payload.userId, ""), true, roomConfig);
                    if (joinResult < 0) {
                        RtcClient.finishConnect(client, CrashUtils.toFailure(new RtcException("RTC_JOIN_FAILED", HashUtil.concat("joinRoom returned: ", joinResult))));
                        return;
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
