/*
 * Runs one deferred callback whose behaviour is chosen by an integer tag fixed at construction,
 * with target and payload carrying the objects that branch works on. invoke handles two tags
 * inline and returns their results: tag 4 clears the stored access-token preferences with epoch
 * checks, and tag 15 applies a video preview frame. Every other tag goes through dispatch and
 * yields Unit. The dispatch branches cover start-up service and notification checks, main-activity
 * permission and page loading, a payment timeout, RTC call-session reactions to engine and
 * control-channel events, viseme analyzer restarts and stops, RTC client audio, video and stats
 * events, and cancelling a pending camera request. Several call-session branches first test the
 * session's ended flag, so callbacks that arrive after the end change nothing.
 */
package app.webview2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.k0_2;

import app.rtc.ActionRef;
import app.auth.AuthSessionCoordinator;
import app.auth.FailedAccessResult;
import app.auth.FailureReason;
import app.auth.StoredAccessResult;
import app.auth.SupersededState;
import app.auth.TokenStore;
import app.bridge.BridgeActionTask;
import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.bridge.PaymentBridge;
import app.bridge.PendingWechatRequest;
import app.call.CallUtils;
import app.crash3.CrashUtils;
import app.crash3.PushTokenSync;
import app.media.MediaPicker;
import app.media.PendingRequest;
import app.realtime.RealtimeEngine;
import app.rtc.BargeInTrigger;
import app.rtc.BargeInTriggeredEvent;
import app.rtc.CallAnswered;
import app.rtc.CallEndEvent;
import app.rtc.CallExperience;
import app.rtc.ErrorEvent;
import app.rtc.ErrorEvent2;
import app.rtc.HelloEvent;
import app.rtc.Marker;
import app.rtc.MediaMode;
import app.rtc.NativeRtcControlError;
import app.rtc.NativeRtcHelloPayload;
import app.rtc.NativeRtcJoinOptions;
import app.rtc.NativeRtcJoinPayload;
import app.rtc.Outcome;
import app.rtc.PublishedStream;
import app.rtc.RealtimeMode;
import app.rtc.RemoteStreamStatus;
import app.rtc.RoomEvent;
import app.rtc.RtcCallSession;
import app.rtc.RtcClient;
import app.rtc.RtcException;
import app.rtc.RtcNetworkQuality;
import app.rtc.RtcRemoteAudioInfo;
import app.rtc.SentinelState;
import app.rtc.StateChangeEvent;
import app.rtc.StateEvent;
import app.rtc.SttEvent;
import app.rtc.TextureViewTask;
import app.rtc.TimeoutCheckTask;
import app.rtc.TokenUpdate;
import app.rtc.Transcript;
import app.rtc.TtsUnknown;
import app.rtc.TurnEmotion;
import app.rtc.TurnEmotion2;
import app.rtc.UnpublishedStream;
import app.rtc.UserLeft;
import app.rtc.VideoOverlayController;
import app.rtc.VideoPreviewFrame;
import app.rtc.VideoPreviewTarget;
import app.rtc.VisemeAnalysisProfile;
import app.update.Analytics;
import app.util.HashUtil;
import app.webview.UrlPolicy;

import com.solmerel.isle.App;
import com.solmerel.isle.MainActivity;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.CameraId;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.RTCRoomStats;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * One Function0 type serving many call sites. The tag picks the behaviour, and the tag alone
 * decides what target and payload must be; a mismatched pairing fails with a ClassCastException
 * when the task runs.
 */
public final class RtcCallbackTask extends Lambda implements Function0 {
    /**
     * Selects the branch in invoke and dispatch. Tags 4 and 15 are handled only in invoke. Tags 0
     * to 23, apart from those two, have their own case in dispatch. Any other value reaches
     * dispatch's default branch.
     */
    public final int tag;
    /**
     * The object the branch acts on, such as the application, the main activity, a call session,
     * an RTC client or a media picker. In a few branches it is instead a value: a URL, a
     * BooleanRef, a nullable epoch, a result object or room stats.
     */
    public final Object target;
    /**
     * Second argument for the branch, such as a token store, a permission request, an RTC event or
     * a listener. For tag 22 the roles are swapped: the room stats are the target and the RTC
     * client is the payload.
     */
    public final Object payload;

    /**
     * The argument order is target, tag, payload, which differs from the field order. The super(0)
     * call declares a zero-argument function, matching Function0.
     */
    public RtcCallbackTask(Object target, int tag, Object payload) {
        super(0);
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Only tags 4 and 15 return something other than Unit. Tag 4 returns one of SupersededState,
     * StoredAccessResult or a FailedAccessResult. Tag 15 returns an Outcome wrapping Unit. Every
     * other tag runs dispatch and returns Unit.
     */
    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int kind = this.tag;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                dispatch();
                return unit;
            case 1:
                dispatch();
                return unit;
            case 2:
                dispatch();
                return unit;
            case 3:
                dispatch();
                return unit;
            case 4: {
                // A null epoch means the caller asked for an unconditional clear, so both epoch
                // checks below are skipped.
                Long epoch = (Long) target;
                // The result starts as SupersededState. It stays that way when the epoch no longer
                // matches, either before anything is removed or after the commit.
                Object result = SupersededState.INSTANCE;
                if (epoch != null) {
                    TokenStore tokenStore = (TokenStore) payload;
                    long epochValue = epoch;
                    List keys = TokenStore.ACCESS_TOKEN_KEYS;
                    tokenStore.getClass();
                    // Returning here leaves the preferences untouched, so a clear requested for an
                    // older epoch cannot erase tokens stored under a newer one.
                    if (!TokenStore.matchesEpoch(epochValue)) {
                        return result;
                    }
                }
                TokenStore tokenStore = (TokenStore) payload;
                // All four access-token entries are removed in one editor, so a single commit
                // applies them together.
                SharedPreferences.Editor editor = tokenStore.prefs.edit();
                CrashUtils.checkNotNullValue(editor, "edit(...)");
                SharedPreferences.Editor editor1 = editor.remove("access_token").remove("access_token_enc")
                        .remove("access_token_iv").remove("access_expires_at");
                CrashUtils.checkNotNullValue(editor1, "remove(...)");
                // commit() writes synchronously and reports success as a boolean. On failure the
                // branch returns PREFERENCES_COMMIT_FAILED without attempting the read-back check.
                if (!editor1.commit()) {
                    result = new FailedAccessResult(FailureReason.PREFERENCES_COMMIT_FAILED);
                } else {
                    // The removals are checked against the TokenStore.ACCESS_TOKEN_KEYS list
                    // rather than the literal key names above. A key in that list that is not
                    // removed here would make the read-back fail.
                    Iterable sessionKeys = (Iterable) TokenStore.ACCESS_TOKEN_KEYS;
                    // Verify that none of the removed keys can still be read back.
                    checkKeys: {
                        // An empty collection skips the loop and counts as verified. An Iterable
                        // that is not a Collection is always walked.
                        if (!(sessionKeys instanceof Collection) || !((Collection) sessionKeys).isEmpty()) {
                            Iterator iterator = sessionKeys.iterator();
                            String key;
                            do {
                                if (!iterator.hasNext()) {
                                    break checkKeys;
                                }
                                key = (String) iterator.next();
                            } while (!tokenStore.prefs.contains(key));
                            return new FailedAccessResult(FailureReason.READBACK_VERIFICATION_FAILED);
                        }
                    }
                    // The epoch is tested again after the commit. Example: the clear starts with
                    // epoch 5 matching, the commit succeeds and no keys remain, but the store has
                    // moved to epoch 6. The result then stays SupersededState even though the
                    // entries are already gone.
                    if (epoch == null || TokenStore.matchesEpoch(epoch)) {
                        result = StoredAccessResult.INSTANCE;
                    }
                }
                return result;
            }
            case 5:
                dispatch();
                return unit;
            case 6:
                dispatch();
                return unit;
            case 7:
                dispatch();
                return unit;
            case 8:
                dispatch();
                return unit;
            case 9:
                dispatch();
                return unit;
            case 10:
                dispatch();
                return unit;
            case 11:
                dispatch();
                return unit;
            case 12:
                dispatch();
                return unit;
            case 13:
                dispatch();
                return unit;
            case 14:
                dispatch();
                return unit;
            case 15: {
                // The assignment inside the argument list stores the frame in lastFrame before
                // applyFrameLayout runs, so the overlay already holds the frame being applied.
                VideoOverlayController overlay = (VideoOverlayController) target;
                VideoOverlayController.applyFrameLayout(overlay, overlay.lastFrame = (VideoPreviewFrame) payload);
                return new Outcome(unit);
            }
            case 16:
                dispatch();
                return unit;
            case 17:
                dispatch();
                return unit;
            case 18:
                dispatch();
                return unit;
            case 19:
                dispatch();
                return unit;
            case 20:
                dispatch();
                return unit;
            case 21:
                dispatch();
                return unit;
            case 22:
                dispatch();
                return unit;
            case 23:
                dispatch();
                return unit;
            default:
                dispatch();
                return unit;
        }
    }

    /**
     * Runs the side-effect branches. Tags 4 and 15 have no case here. The default branch handles
     * every tag without its own case.
     */
    public final void dispatch() {
        try {
            int kind = this.tag;
            // An int used as a flag by the default branch, set while the picker's lock is held and
            // read after the lock is released.
            int matched = 0;
            switch (kind) {
                case 0: {
                    Object lock = PushTokenSync.lock;
                    Context app = (App) this.target;
                    Context applicationContext = app.getApplicationContext();
                    CrashUtils.checkNotNullValue(applicationContext, "getApplicationContext(...)");
                    // Push-token sync runs first, before the engine is looked up.
                    PushTokenSync.INSTANCE.ensureSynced(applicationContext);
                    CallUtils callUtils = RealtimeEngine.CALL_UTILS;
                    Context applicationContext1 = app.getApplicationContext();
                    CrashUtils.checkNotNullValue(applicationContext1, "getApplicationContext(...)");
                    RealtimeEngine engine = callUtils.getCallManager(applicationContext1);
                    boolean attached;
                    // attached is read under the engine's lock so the decision below uses one
                    // consistent snapshot of that field.
                    synchronized (engine.lock) {
                        attached = engine.attached;
                    }
                    // Set to 1 only when the engine is attached and Analytics.isEnabledFor returns
                    // true for the mapped refresh token and the bound-session flag computed with a
                    // null argument.
                    int attachedAndSynced = attached && Analytics.isEnabledFor(((TokenStore) this.payload).mapRefreshToken(), AuthSessionCoordinator.isBoundSession(null)) ? 1 : 0;
                    int notificationsAllowed;
                    // Below API 33 no runtime permission is needed for notifications. From 33 on,
                    // POST_NOTIFICATIONS must be granted (a check result of 0 means granted), and
                    // notifications must also be enabled for the app.
                    if (Build.VERSION.SDK_INT < 33
                            || EventTracker.checkPermission(app.getApplicationContext(), "android.permission.POST_NOTIFICATIONS") == 0) {
                        Context applicationContext2 = app.getApplicationContext();
                        if (NotificationManagerCompat.from(applicationContext2).areNotificationsEnabled()) {
                            notificationsAllowed = 1;
                        } else {
                            notificationsAllowed = 0;
                        }
                    } else {
                        notificationsAllowed = 0;
                    }
                    // Both tasks are built before the decision, but at most one of them is
                    // invoked.
                    RealtimeServiceTask profile = new RealtimeServiceTask(engine, 0);
                    k0_2 lifecycleTask = new k0_2(1, app);
                    // Outcomes: attached and enabled runs profile. Attached but not enabled runs
                    // nothing. Not attached with notifications allowed runs lifecycleTask. Not
                    // attached without notifications runs nothing.
                    if (attached) {
                        if (attachedAndSynced != 0) {
                            profile.invoke();
                        }
                    } else if (notificationsAllowed != 0) {
                        lifecycleTask.invoke();
                    }
                    return;
                }
                case 1: {
                    MainActivity activity = (MainActivity) this.target;
                    // The dialog reference is cleared on every dismissal, whether or not the
                    // request is still pending.
                    activity.permissionDialog = null;
                    PermissionRequest pending = activity.pendingPermissionRequest;
                    PermissionRequest request = (PermissionRequest) this.payload;
                    // Identity comparison: the request is denied only if it is still the pending
                    // one. A request that was replaced by a newer one or already answered is left
                    // alone.
                    if (pending == request) {
                        activity.pendingPermissionRequest = null;
                        activity.pendingPermissions = null;
                        request.deny();
                    }
                    return;
                }
                case 2: {
                    String url = (String) this.target;
                    // A blank URL, or one the policy rejects, falls through to loading about:blank
                    // instead.
                    boolean notBlank = !StringsKt.isBlank(url);
                    Object payload = this.payload;
                    if (notBlank) {
                        MainActivity activity = (MainActivity) payload;
                        UrlPolicy policy = activity.webViewSecurityPolicy;
                        if (policy == null) {
                            // The throw null ends the branch in case the helper returns, so a
                            // missing policy never reaches the URL check.
                            CrashUtils.throwUninitializedProperty("webViewSecurityPolicy");
                            throw null;
                        }
                        if (policy.isAllowedPage(url)) {
                            WebView view = activity.webView;
                            if (view == null) {
                                CrashUtils.throwUninitializedProperty("webView");
                                throw null;
                            }
                            view.loadUrl(url);
                            return;
                        }
                    }
                    // This path is reached both for blank URLs and for disallowed ones. The
                    // payload is still cast to MainActivity here.
                    WebView view = ((MainActivity) payload).webView;
                    if (view == null) {
                        CrashUtils.throwUninitializedProperty("webView");
                        throw null;
                    }
                    view.loadUrl("about:blank");
                    return;
                }
                case 3:
                    // The timestamp is written only when the shared BooleanRef flag is true.
                    // apply() writes asynchronously, so the value may not be on disk when this
                    // returns.
                    if (((Ref.BooleanRef) this.target).element) {
                        Context activity = (MainActivity) this.payload;
                        activity.getSharedPreferences("notification_permission", Context.MODE_PRIVATE).edit()
                                .putLong("last_declined_at_ms", System.currentTimeMillis()).apply();
                    }
                    return;
                // Payment-response timeout. The error object carries the code TIMEOUT and a fixed
                // message string. Both are serialised into the response handed to takePending for
                // this request id.
                case 5: {
                    PaymentBridge bridge = (PaymentBridge) this.target;
                    String requestId = (String) this.payload;
                    JSONObject object = new JSONObject();
                    object.put("code", "TIMEOUT");
                    object.put("message", "\u5fae\u4fe1\u652f\u4ed8\u54cd\u5e94\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77");
                    PendingWechatRequest pending = PaymentBridge.takePending(bridge, requestId,
                            HashUtil.toJsonString("ok", false, "error", object, "toString(...)"));
                    // takePending returns null when the request is no longer outstanding, for
                    // example because a real response already resolved it. In that case no
                    // sdk_timeout event is sent.
                    if (pending != null) {
                        bridge.eventSink.invoke("sdk_timeout", bridge.buildResultMap(pending, "timeout", "TIMEOUT"));
                    }
                    return;
                }
                case 6:
                    // The error is recorded in lastErrorCode and reported as non-recoverable
                    // before failWithError runs, so listeners see rtc_error ahead of the failure
                    // handling.
                    if (!((RtcCallSession) this.target).ended) {
                        RtcCallSession session = (RtcCallSession) this.target;
                        String errorCode = ((RtcException) this.payload).code;
                        session.getClass();
                        Pair[] fields = new Pair[3];
                        RtcException error = (RtcException) this.payload;
                        String code = session.lastErrorCode = error.code;
                        fields[0] = new Pair("code", code);
                        String message = error.message;
                        fields[1] = new Pair("message", message);
                        Boolean recoverable = Boolean.FALSE;
                        fields[2] = new Pair("recoverable", recoverable);
                        session.emitEvent(RtcCallSession.buildEvent("rtc_error", fields));
                        ((RtcCallSession) this.target).failWithError("RTC_ENGINE_ERROR", ((RtcException) this.payload).message, "rtc_engine_error", true);
                    }
                    return;
                case 7: {
                    // A single timestamp is taken so that every latency in this event is measured
                    // to the same instant.
                    long now = SystemClock.elapsedRealtime();
                    // Runs for the first audio of a remote stream. Unlike most session branches it
                    // does not check ended.
                    RtcCallSession session = (RtcCallSession) this.target;
                    // firstRemoteAudioAtMs is set only when it is still unset (0 or below), so later
                    // remote-audio events do not move it.
                    if (session.firstRemoteAudioAtMs <= 0L) {
                        session.firstRemoteAudioAtMs = now;
                    }
                    Pair[] fields = new Pair[5];
                    RtcRemoteAudioInfo info = (RtcRemoteAudioInfo) this.payload;
                    String streamId = info.streamId;
                    fields[0] = new Pair("stream_id", streamId);
                    String remoteUserId = info.userId;
                    fields[1] = new Pair("remote_user_id", remoteUserId);
                    String remoteRoomId = info.roomId;
                    fields[2] = new Pair("remote_room_id", remoteRoomId);
                    // The first-audio latency is measured from sessionStartedAtMs. elapsedSince
                    // takes the start value and the current time.
                    Long firstRemoteAudioMs = RtcCallSession.elapsedSince(session.sessionStartedAtMs, now);
                    fields[3] = new Pair("rtc_first_remote_audio_ms", firstRemoteAudioMs);
                    Integer ttsIndex = session.ttsCount;
                    fields[4] = new Pair("rtc_tts_index", ttsIndex);
                    JSONObject object = RtcCallSession.buildEvent("rtc_remote_first_audio", fields);
                    long readyAt = session.reconnectDelayMs;
                    // These extra keys are added only when the timestamp is positive.
                    // heartbeatIntervalMs is stamped at TTS start and reset to 0 at TTS stop (tag
                    // 13), so first audio arriving after a stop omits rtc_tts_to_first_audio_ms.
                    if (readyAt > 0L) {
                        object.put("rtc_ready_to_first_remote_audio_ms", RtcCallSession.elapsedSince(readyAt, now));
                    }
                    long ttsAt = session.heartbeatIntervalMs;
                    if (ttsAt > 0L) {
                        object.put("rtc_tts_to_first_audio_ms", RtcCallSession.elapsedSince(ttsAt, now));
                    }
                    Pair[] ttsFields = new Pair[1];
                    Integer ttsIndex1 = session.ttsCount;
                    ttsFields[0] = new Pair("rtc_tts_index", ttsIndex1);
                    // An audio snapshot labelled first_remote_audio, tagged with the same TTS
                    // index, is merged into the event before it is emitted.
                    session.putAudioSnapshot(object, "first_remote_audio", ttsFields);
                    session.emitEvent(object);
                    return;
                }
                case 8: {
                    RtcCallSession session = (RtcCallSession) this.target;
                    RoomEvent event = (RoomEvent) this.payload;
                    if (!session.ended) {
                        if (event instanceof PublishedStream) {
                            // Only the first published stream is adopted. Later publications are
                            // ignored until an unpublish or user-left event clears remoteStreamId.
                            if (session.remoteStreamId == null) {
                                PublishedStream published = (PublishedStream) event;
                                String streamId = session.remoteStreamId = published.streamId;
                                // The session keeps the remote user id in its token field.
                                session.token = published.userId;
                                // On publish, the transport session id is set only when rtcEngine
                                // exists. Unpublish and user-left always reset it to null.
                                if (session.rtcEngine != null) {
                                    ((RtcClient) session.transport).setSessionId(streamId);
                                }
                            }
                        } else if (event instanceof UnpublishedStream) {
                            // An unpublish counts only if it names the currently adopted stream.
                            // It then clears the stream and user and cancels the motion-sync
                            // analyzer with REMOTE_UNPUBLISHED.
                            if (CrashUtils.equalsNullSafe(session.remoteStreamId, ((UnpublishedStream) event).streamId)) {
                                session.remoteStreamId = null;
                                session.token = null;
                                ((RtcClient) session.transport).setSessionId(null);
                                com.solmerel.isle.call.rtc.MotionSyncAnalyzer motionSync = session.rtcEngine;
                                if (motionSync != null) {
                                    RemoteStreamStatus status = RemoteStreamStatus.REMOTE_UNPUBLISHED;
                                    ((com.solmerel.isle.call.rtc.MotionSyncAnalyzer) motionSync).cancel(status);
                                }
                            }
                        } else if (event instanceof UserLeft && CrashUtils.equalsNullSafe(session.token, ((UserLeft) event).userId)) {
                            // Reached when the departing user matches the stored user id. The
                            // teardown is the same as for unpublish, but the analyzer is cancelled
                            // with REMOTE_LEFT.
                            session.remoteStreamId = null;
                            session.token = null;
                            ((RtcClient) session.transport).setSessionId(null);
                            com.solmerel.isle.call.rtc.MotionSyncAnalyzer motionSync = session.rtcEngine;
                            if (motionSync != null) {
                                RemoteStreamStatus status = RemoteStreamStatus.REMOTE_LEFT;
                                ((com.solmerel.isle.call.rtc.MotionSyncAnalyzer) motionSync).cancel(status);
                            }
                        }
                    }
                    return;
                }
                case 9:
                    // Forwards an already built event, dropping it once the session has ended.
                    if (!((RtcCallSession) this.target).ended) {
                        ((RtcCallSession) this.target).emitEvent((JSONObject) this.payload);
                    }
                    return;
                case 10: {
                    Pair[] fields = new Pair[6];
                    RtcCallSession session = (RtcCallSession) this.target;
                    // The counter is incremented before the event is built, so the first
                    // bad-quality report carries network_quality_bad_count 1 if the counter starts
                    // at 0.
                    session.badNetworkQualityCount++;
                    RtcNetworkQuality quality = (RtcNetworkQuality) this.payload;
                    String userId = quality.uid;
                    int txQuality = quality.txQuality;
                    fields[0] = new Pair("local_uid", userId);
                    Integer txQualityBoxed = txQuality;
                    fields[1] = new Pair("local_tx_quality", txQualityBoxed);
                    Integer rxQuality = quality.rxQuality;
                    fields[2] = new Pair("local_rx_quality", rxQuality);
                    Double lossRatio = quality.fractionLost;
                    fields[3] = new Pair("local_loss_ratio", lossRatio);
                    Integer rttMs = quality.rtt;
                    fields[4] = new Pair("local_rtt_ms", rttMs);
                    Integer badCount = session.badNetworkQualityCount;
                    fields[5] = new Pair("network_quality_bad_count", badCount);
                    session.emitEvent(RtcCallSession.buildEvent("rtc_network_quality_bad", fields));
                    return;
                }
                case 11:
                    ((RtcCallSession) this.target).endSession((String) this.payload, true, true);
                    return;
                case 12:
                    // The target holds an operation result. The branch acts only when that result
                    // carries an exception and the session payload is still running.
                    if (Outcome.exceptionOf(this.target) != null && !((RtcCallSession) this.payload).ended) {
                        Throwable failure = Outcome.exceptionOf(this.target);
                        String message;
                        if (failure == null || (message = failure.getMessage()) == null) {
                            // Fallback message when the failure is null or has no message of its
                            // own.
                            message = "foreground connected update failed";
                        }
                        ((RtcCallSession) this.payload).getClass();
                        RtcCallSession session = (RtcCallSession) this.payload;
                        Pair[] fields = new Pair[3];
                        fields[0] = new Pair("code", "RTC_FOREGROUND_SERVICE_FAILED");
                        fields[1] = new Pair("message", message);
                        // This error is reported as recoverable and no failWithError follows, so
                        // the session keeps running after a foreground-service update failure.
                        Boolean recoverable = Boolean.TRUE;
                        fields[2] = new Pair("recoverable", recoverable);
                        session.getClass();
                        session.emitEvent(RtcCallSession.buildEvent("rtc_error", fields));
                    }
                    return;
                case 13: {
                    // Control-channel action routed by its type. Every branch is skipped once the
                    // session has ended.
                    ActionRef action = (ActionRef) this.payload;
                    if (!((RtcCallSession) this.target).ended) {
                        if (action instanceof TokenUpdate) {
                            TokenUpdate tokenUpdate = (TokenUpdate) action;
                            // A token update for a different call id is ignored. A matching one is
                            // applied on the client's executor, and CallbackAction tag 4 receives
                            // the completion.
                            if (CrashUtils.equalsNullSafe(tokenUpdate.callId, ((RtcCallSession) this.target).callId)) {
                                RtcClient transport = ((RtcCallSession) this.target).transport;
                                String token = tokenUpdate.token;
                                CallbackAction callbackAction = new CallbackAction((RtcCallSession) this.target, 4, action);
                                RtcClient client = (RtcClient) transport;
                                client.getClass();
                                CrashUtils.checkParameterNotNull(token, "token");
                                client.runOnExecutor(new BridgeTask(client, callbackAction, token, 15));
                            }
                        } else if (action instanceof HelloEvent) {
                            NativeRtcHelloPayload hello = ((HelloEvent) action).payload;
                            CallExperience experience = hello.callExperience;
                            CallExperience expected = ((RtcCallSession) this.target).callMode;
                            // Both the call experience and the s2s voice must match what the
                            // session requested. This check fails before any session field is
                            // overwritten.
                            if (experience != expected || hello.s2sVoice != ((RtcCallSession) this.target).callSettings) {
                                String callModeName = expected.value;
                                String experienceName = experience.value;
                                ((RtcCallSession) this.target).failWithError("RTC_HELLO_INVALID",
                                        "Hello call experience or s2s voice does not match request",
                                        "hello_invalid_call_experience", true);
                            } else {
                                // rtc_hello_received is emitted before transport, turn mode and
                                // media mode are checked, so a hello rejected below has still been
                                // reported.
                                Pair[] fields = new Pair[10];
                                // From here on, callId, answerGate, videoEnabled and turnControllerMode
                                // are overwritten before transport, turn mode and media mode are
                                // validated. A hello rejected further down still leaves these
                                // values set.
                                String callId = ((RtcCallSession) this.target).callId = hello.callId;
                                ((RtcCallSession) this.target).answerGate = hello.answerGate;
                                boolean live2dEnabled = ((RtcCallSession) this.target).videoEnabled = hello.live2dEnabled;
                                ((RtcCallSession) this.target).turnControllerMode = hello.turnControllerMode;
                                fields[0] = new Pair("call_id", callId);
                                String roomId = hello.rtc.roomId;
                                fields[1] = new Pair("rtc_room_id", roomId);
                                String transport = hello.transport;
                                fields[2] = new Pair("transport", transport);
                                String runtimeMode = hello.runtimeMode;
                                fields[3] = new Pair("runtime_mode", runtimeMode);
                                String callKind = hello.callKind;
                                fields[4] = new Pair("call_kind", callKind);
                                Boolean live2dBoxed = live2dEnabled;
                                fields[5] = new Pair("live2d_enabled", live2dBoxed);
                                String mediaMode = hello.mediaMode.value;
                                Pair mediaModeField = new Pair("media_mode", mediaMode);
                                String turnMode = hello.turnControllerMode.value;
                                Pair turnModeField = new Pair("turn_controller_mode", turnMode);
                                Boolean answerGate = hello.answerGate;
                                Pair gateField = new Pair("answer_gate", answerGate);
                                Long latencyMs = RtcCallSession.elapsedSinceStart((RtcCallSession) this.target, ((RtcCallSession) this.target).sessionStartedAtMs);
                                Pair latencyField = new Pair("rtc_hello_latency_ms", latencyMs);
                                fields[6] = mediaModeField;
                                fields[7] = turnModeField;
                                fields[8] = gateField;
                                fields[9] = latencyField;
                                ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("rtc_hello_received", fields));
                                String roomId2 = hello.rtc.roomId;
                                String mediaMode2 = hello.mediaMode.value;
                                String turnMode2 = hello.turnControllerMode.value;
                                RtcCallSession.elapsedSinceStart((RtcCallSession) this.target, ((RtcCallSession) this.target).sessionStartedAtMs);
                                // Only the exact transport string rtc_premium is accepted. A null
                                // transport fails too.
                                if (!CrashUtils.equalsNullSafe(hello.transport, "rtc_premium")) {
                                    ((RtcCallSession) this.target).failWithError("RTC_HELLO_INVALID", HashUtil.concat("Unsupported transport in hello: ", hello.transport),
                                            "hello_invalid_transport", true);
                                } else {
                                    RealtimeMode turnControllerMode = hello.turnControllerMode;
                                    // Only the two server-driven turn modes are accepted. Any
                                    // other value fails with RTC_UNSUPPORTED_TURN_MODE.
                                    if (turnControllerMode != RealtimeMode.SERVER_COMMIT && turnControllerMode != RealtimeMode.SERVER_BARGE_IN) {
                                        ((RtcCallSession) this.target).failWithError("RTC_UNSUPPORTED_TURN_MODE",
                                                HashUtil.concat("Unsupported turn_controller_mode: ", turnControllerMode.value),
                                                "unsupported_turn_mode", true);
                                    } else if (hello.mediaMode != ((RtcCallSession) this.target).mediaMode) {
                                        String expectedMediaMode = ((RtcCallSession) this.target).mediaMode.value;
                                        ((RtcCallSession) this.target).failWithError("RTC_HELLO_INVALID", HashUtil.concat("hello media_mode mismatch: ", hello.mediaMode.value),
                                                "hello_media_mode_mismatch", true);
                                    } else if (((RtcCallSession) this.target).mediaMode == MediaMode.VIDEO && !CrashUtils.equalsNullSafe(hello.callKind, "ai_video")) {
                                        ((RtcCallSession) this.target).failWithError("RTC_HELLO_INVALID", HashUtil.concat("hello call_kind mismatch: ", hello.callKind),
                                                "hello_call_kind_mismatch", true);
                                    } else if (((RtcCallSession) this.target).mediaMode == MediaMode.AUDIO && CrashUtils.equalsNullSafe(hello.callKind, "ai_video")) {
                                        ((RtcCallSession) this.target).failWithError("RTC_HELLO_INVALID", "audio call cannot use ai_video hello",
                                                "hello_audio_call_kind_invalid", true);
                                    } else if (((RtcCallSession) this.target).mediaMode == MediaMode.VIDEO && hello.rtc.videoEncoder == null) {
                                        ((RtcCallSession) this.target).failWithError("RTC_VIDEO_ENCODER_CONFIG_MISSING",
                                                "Video hello missing rtc.video_encoder",
                                                "rtc_video_encoder_config_missing", true);
                                    } else {
                                        NativeRtcJoinOptions options;
                                        if (((RtcCallSession) this.target).mediaMode == MediaMode.VIDEO) {
                                            VideoPreviewTarget preview;
                                            // The local preview is prepared on the main thread
                                            // through the overlay. A missing overlay or a null
                                            // preview throws, and the catch turns that into a
                                            // failure.
                                            preparePreview: {
                                                try {
                                                    VideoOverlayController overlayController = ((RtcCallSession) this.target).overlayController;
                                                    if (overlayController != null) {
                                                        VideoOverlayController overlay = (VideoOverlayController) overlayController;
                                                        preview = (VideoPreviewTarget) overlay.runOnMainThread(new TextureViewTask(overlay, 1));
                                                        if (preview != null) {
                                                            break preparePreview;
                                                        }
                                                    }
                                                    throw new IllegalStateException("Native RTC video overlay is unavailable");
                                                } catch (Throwable e) {
                                                    String message = e.getMessage();
                                                    ((RtcCallSession) this.target).failWithError("RTC_VIDEO_PREVIEW_FAILED",
                                                            message == null ? "prepare local preview failed"
                                                            : message, "rtc_video_preview_failed", true);
                                                    return;
                                                }
                                            }
                                            ((RtcCallSession) this.target).stats = hello.rtc.videoEncoder;
                                            ((RtcCallSession) this.target).metrics = preview;
                                            options = new NativeRtcJoinOptions(((RtcCallSession) this.target).mediaMode, preview);
                                        } else {
                                            ((RtcCallSession) this.target).stats = null;
                                            ((RtcCallSession) this.target).metrics = null;
                                            // Non-video joins pass the media mode with the
                                            // constant 2 instead of a preview target.
                                            options = new NativeRtcJoinOptions(((RtcCallSession) this.target).mediaMode, 2);
                                        }
                                        ((RtcCallSession) this.target).connectedAtMs = SystemClock.elapsedRealtime();
                                        RtcClient eventSink = ((RtcCallSession) this.target).transport;
                                        NativeRtcJoinPayload joinPayload = hello.rtc;
                                        CallbackAction callbackAction = new CallbackAction((RtcCallSession) this.target, 5, hello);
                                        RtcClient client = (RtcClient) eventSink;
                                        client.getClass();
                                        CrashUtils.checkParameterNotNull(joinPayload, "payload");
                                        // The join runs on the client's executor with the hello's
                                        // RTC payload and the options. CallbackAction tag 5,
                                        // holding the hello, handles the result.
                                        client.runOnExecutor(new BridgeActionTask(client, callbackAction, joinPayload, options, 2));
                                    }
                                }
                            }
                        } else if (action instanceof TurnEmotion) {
                            ((RtcCallSession) this.target).dispatchEvent(new TurnEmotion2(((TurnEmotion) action).payload));
                        } else if (action instanceof CallAnswered) {
                            CallAnswered answered = (CallAnswered) action;
                            // answerGate holds the gate from the hello. When the gate is
                            // off, an answered event is ignored completely.
                            if (((RtcCallSession) this.target).answerGate) {
                                // Order of checks: the call id must match, then remoteJoined must
                                // already be true, and only a session not yet started is started.
                                // A repeated answered event after start does nothing.
                                if (!CrashUtils.equalsNullSafe(answered.callId, ((RtcCallSession) this.target).callId)) {
                                    ((RtcCallSession) this.target).failWithError("RTC_ANSWERED_INVALID", "answered call_id mismatch",
                                            "answered_call_id_mismatch", true);
                                } else if (!((RtcCallSession) this.target).remoteJoined) {
                                    ((RtcCallSession) this.target).failWithError("RTC_ANSWERED_BEFORE_READY",
                                            "answered received before client.ready confirmation",
                                            "answered_before_ready", true);
                                } else if (!((RtcCallSession) this.target).started) {
                                    Future timeoutTask = ((RtcCallSession) this.target).timeoutTask;
                                    if (timeoutTask != null) {
                                        // cancel(false) stops a pending timeout without
                                        // interrupting one that is already running. The field is
                                        // then cleared so it is not cancelled again.
                                        timeoutTask.cancel(false);
                                    }
                                    ((RtcCallSession) this.target).timeoutTask = null;
                                    Pair[] fields = new Pair[4];
                                    long now = SystemClock.elapsedRealtime();
                                    fields[0] = new Pair("call_id", answered.callId);
                                    fields[1] = new Pair("connected_at", answered.connectedAt);
                                    Long pickupDelayMs = answered.pickupDelayMs;
                                    fields[2] = new Pair("pickup_delay_ms", pickupDelayMs);
                                    // ready_to_answer_ms is measured from reconnectDelayMs, the
                                    // same timestamp tag 7 uses for ready-to-first-audio.
                                    Long readyToAnswerMs = RtcCallSession.elapsedSince(((RtcCallSession) this.target).reconnectDelayMs, now);
                                    fields[3] = new Pair("ready_to_answer_ms", readyToAnswerMs);
                                    ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("rtc_answered", fields));
                                    ((RtcCallSession) this.target).startSession();
                                    ((RtcCallSession) this.target).finishPending(null);
                                }
                            }
                        } else if (action instanceof StateEvent) {
                            ((RtcCallSession) this.target).dispatchEvent(new StateChangeEvent(((StateEvent) action).state));
                        } else if (CrashUtils.equalsNullSafe(action, SentinelState.NONE)) {
                            ((RtcCallSession) this.target).ttsCount++;
                            ((RtcCallSession) this.target).heartbeatIntervalMs = SystemClock.elapsedRealtime();
                            ((RtcCallSession) this.target).turnStartedMs = ((RtcClient) ((RtcCallSession) this.target).transport).metrics.updatedAtMs;
                            ((RtcCallSession) this.target).remoteAudioEnabled = false;
                            RtcClient sinkRef = ((RtcCallSession) this.target).transport;
                            RtcClient rtcSink;
                            // The transport is checked with instanceof before a TimeoutCheckTask
                            // with tag 1 is queued on its executor.
                            if (sinkRef instanceof RtcClient) {
                                rtcSink = (RtcClient) sinkRef;
                            } else {
                                rtcSink = null;
                            }
                            if (rtcSink != null) {
                                RtcClient client = (RtcClient) rtcSink;
                                client.runOnExecutor(new TimeoutCheckTask(client, 1));
                            }
                            RtcCallSession.elapsedSinceStart((RtcCallSession) this.target, ((RtcCallSession) this.target).sessionStartedAtMs);
                            Pair[] fields = new Pair[1];
                            Integer ttsIndex = ((RtcCallSession) this.target).ttsCount;
                            fields[0] = new Pair("rtc_tts_index", ttsIndex);
                            JSONObject object = RtcCallSession.buildEvent("rtc_tts_start", fields);
                            Pair[] ttsFields = new Pair[1];
                            Integer ttsIndex1 = ((RtcCallSession) this.target).ttsCount;
                            ttsFields[0] = new Pair("rtc_tts_index", ttsIndex1);
                            ((RtcCallSession) this.target).putAudioSnapshot(object, "tts_start", ttsFields);
                            ((RtcCallSession) this.target).emitEvent(object);
                            ((RtcCallSession) this.target).dispatchEvent(Marker.pending);
                        } else if (CrashUtils.equalsNullSafe(action, SentinelState.UNSET)) {
                            RtcCallSession.elapsedSinceStart((RtcCallSession) this.target, ((RtcCallSession) this.target).sessionStartedAtMs);
                            Pair[] fields = new Pair[1];
                            Integer ttsIndex = ((RtcCallSession) this.target).ttsCount;
                            fields[0] = new Pair("rtc_tts_index", ttsIndex);
                            ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("rtc_tts_stop", fields));
                            ((RtcCallSession) this.target).heartbeatIntervalMs = 0L;
                            ((RtcCallSession) this.target).dispatchEvent(Marker.connected);
                        } else if (action instanceof SttEvent) {
                            SttEvent stt = (SttEvent) action;
                            ((RtcCallSession) this.target).dispatchEvent(new Transcript(stt.text, stt.isFinal));
                        } else if (action instanceof CallEndEvent) {
                            ((RtcCallSession) this.target).endSession(((CallEndEvent) action).reason, false, true);
                        } else if (action instanceof ErrorEvent2) {
                            // A recoverable error increments errorCount. A non-recoverable one
                            // records lastErrorCode instead and leaves the count unchanged.
                            ErrorEvent2 errorEvent = (ErrorEvent2) action;
                            boolean recoverable = errorEvent.recoverable;
                            if (recoverable) {
                                ((RtcCallSession) this.target).errorCount++;
                            } else {
                                ((RtcCallSession) this.target).lastErrorCode = errorEvent.code;
                            }
                            Pair[] fields = new Pair[4];
                            String code = errorEvent.code;
                            String message = errorEvent.message;
                            fields[0] = new Pair("code", code);
                            fields[1] = new Pair("message", message);
                            Boolean recoverableBoxed = recoverable;
                            fields[2] = new Pair("recoverable", recoverableBoxed);
                            Integer errorCount = ((RtcCallSession) this.target).errorCount;
                            fields[3] = new Pair("recoverable_error_count", errorCount);
                            ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("rtc_error", fields));
                            // For a non-recoverable error the order is: emit rtc_error, set the
                            // ERROR state, dispatch the ErrorEvent, then end the session with the
                            // error code as reason.
                            if (!errorEvent.recoverable) {
                                ((RtcCallSession) this.target).setState(RemoteStreamStatus.ERROR);
                            }
                            ((RtcCallSession) this.target).dispatchEvent(new ErrorEvent(errorEvent.code, errorEvent.message, errorEvent.recoverable));
                            if (!errorEvent.recoverable) {
                                ((RtcCallSession) this.target).endSession(errorEvent.code, false, true);
                            }
                        } else if (action instanceof BargeInTriggeredEvent) {
                            RtcCallSession.elapsedSinceStart((RtcCallSession) this.target, ((RtcCallSession) this.target).sessionStartedAtMs);
                            ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("barge_in_triggered"));
                            ((RtcCallSession) this.target).dispatchEvent(new BargeInTrigger(((BargeInTriggeredEvent) action).reason));
                        } else if (action instanceof TtsUnknown) {
                            Pair[] fields = new Pair[4];
                            // A TTS-unknown event is always treated as recoverable. The
                            // pre-increment means the emitted recoverable_error_count already
                            // includes this error.
                            int errorCount = ++((RtcCallSession) this.target).errorCount;
                            TtsUnknown ttsUnknown = (TtsUnknown) action;
                            String code = ttsUnknown.code;
                            String message = ttsUnknown.message;
                            fields[0] = new Pair("code", code);
                            fields[1] = new Pair("message", message);
                            Boolean recoverable = Boolean.TRUE;
                            fields[2] = new Pair("recoverable", recoverable);
                            Integer errorCountBoxed = errorCount;
                            fields[3] = new Pair("recoverable_error_count", errorCountBoxed);
                            ((RtcCallSession) this.target).emitEvent(RtcCallSession.buildEvent("rtc_error", fields));
                            ((RtcCallSession) this.target).dispatchEvent(new ErrorEvent(ttsUnknown.code, ttsUnknown.message, true));
                        }
                    }
                    return;
                }
                case 14:
                    if (!((RtcCallSession) this.target).ended) {
                        RtcCallSession session = (RtcCallSession) this.target;
                        String errorCode = ((NativeRtcControlError) this.payload).code;
                        session.getClass();
                        String code = ((NativeRtcControlError) this.payload).code;
                        // Maps the control error code to a reason: RTC_CONTROL_PING_TIMEOUT gives
                        // control_ping_timeout, RTC_AUTH_TIMEOUT gives control_auth_timeout, and
                        // any other code gives control_channel_failed. Unlike the other
                        // failWithError calls here, the last argument is false.
                        String reason = CrashUtils.equalsNullSafe(code, "RTC_CONTROL_PING_TIMEOUT") ? "control_ping_timeout"
                                : CrashUtils.equalsNullSafe(code, "RTC_AUTH_TIMEOUT") ? "control_auth_timeout" : "control_channel_failed";
                        NativeRtcControlError error = (NativeRtcControlError) this.payload;
                        session.failWithError(error.code, error.message, reason, false);
                    }
                    return;
                case 16: {
                    com.solmerel.isle.call.rtc.MotionSyncAnalyzer analyzer = (com.solmerel.isle.call.rtc.MotionSyncAnalyzer) this.target;
                    com.solmerel.isle.call.rtc.NativeVisemeCore session = analyzer.core;
                    // The previous core is closed before the factory creates a new one for the
                    // profile, so at most one core is held at a time.
                    if (session != null) {
                        session.close();
                    }
                    Function1 sessionFactory = analyzer.factory;
                    VisemeAnalysisProfile profile = (VisemeAnalysisProfile) this.payload;
                    analyzer.core = (com.solmerel.isle.call.rtc.NativeVisemeCore) sessionFactory.invoke(profile);
                    // Frame interval capped at 30 frames per second.
                    analyzer.frameIntervalMs = 1000.0 / Math.min(profile.postProcessing.maxFps, 30.0);
                    // lastEmitTime, the pending chunk and the frame sequence are reset, so state
                    // from the old core is not carried into the new one.
                    analyzer.lastEmitTime = Long.MIN_VALUE;
                    analyzer.pendingChunk = null;
                    analyzer.frameSequence = 0L;
                    return;
                }
                case 17: {
                    com.solmerel.isle.call.rtc.MotionSyncAnalyzer analyzer = (com.solmerel.isle.call.rtc.MotionSyncAnalyzer) this.target;
                    com.solmerel.isle.call.rtc.NativeVisemeCore session = analyzer.core;
                    if (session != null) {
                        session.close();
                    }
                    // The core is closed and cleared, then the emission state is reset. onStopped,
                    // if set, receives the stop status last.
                    analyzer.core = null;
                    analyzer.lastEmitTime = Long.MIN_VALUE;
                    analyzer.pendingChunk = null;
                    Function1 statusListener = analyzer.onStopped;
                    if (statusListener != null) {
                        statusListener.invoke((RemoteStreamStatus) this.payload);
                    }
                    return;
                }
                case 18: {
                    RtcClient client = (RtcClient) this.target;
                    // The new route is stored before the loop so that setRemotePlaybackVolume is
                    // re-applied to every active remote stream under it.
                    AudioRoute route = client.pendingRoute = (AudioRoute) this.payload;
                    Iterator iterator = client.activeStreams.iterator();
                    while (iterator.hasNext()) {
                        client.setRemotePlaybackVolume((String) iterator.next());
                    }
                    route.value();
                    return;
                }
                case 19: {
                    RtcClient client = (RtcClient) this.target;
                    // captureStarted is a one-shot flag: only the first captured frame produces
                    // rtc_video_first_frame, and later frames are ignored.
                    if (!client.captureStarted) {
                        client.captureStarted = true;
                        Pair[] fields = new Pair[4];
                        VideoFrameInfo info = (VideoFrameInfo) this.payload;
                        int width = info.width;
                        String mediaMode = client.stats.mediaMode.value;
                        fields[0] = new Pair("media_mode", mediaMode);
                        Integer videoWidth = width;
                        fields[1] = new Pair("video_width", videoWidth);
                        Integer videoHeight = info.height;
                        fields[2] = new Pair("video_height", videoHeight);
                        String facing = RtcClient.cameraName(client.cameraId);
                        fields[3] = new Pair("video_camera_facing_mode", facing);
                        client.emitEvent("rtc_video_first_frame", fields);
                    }
                    return;
                }
                case 20: {
                    RtcClient client = (RtcClient) this.target;
                    Set streams = client.activeStreams;
                    RtcRemoteAudioInfo info = (RtcRemoteAudioInfo) this.payload;
                    // The stream id is added to the set, so a repeated join for the same stream
                    // does not grow it. Volume is applied before the join listener is told.
                    streams.add(info.streamId);
                    client.setRemotePlaybackVolume(info.streamId);
                    Function1 joinListener = client.joinListener;
                    if (joinListener != null) {
                        joinListener.invoke(info);
                    }
                    return;
                }
                case 21: {
                    RtcClient client = (RtcClient) this.target;
                    Function1 listener = (Function1) this.payload;
                    CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                    // Leaves the room, handing over the payload listener and passing false as the
                    // second argument.
                    client.leaveRoom(listener, false);
                    return;
                }
                case 22: {
                    RTCRoomStats stats = (RTCRoomStats) this.target;
                    int rtt = stats.rtt;
                    // Stats are reported only when quality is poor: RTT of at least 300 ms, or
                    // transmit or receive loss of at least 0.05. Example: rtt 120 with txLostrate
                    // 0.06 emits; rtt 299 with both loss rates at 0.049 does not.
                    if (rtt >= 300 || stats.txLostrate >= 0.05 || stats.rxLostrate >= 0.05) {
                        RtcClient client = (RtcClient) this.payload;
                        Pair[] fields = new Pair[7];
                        Integer rttBoxed = rtt;
                        fields[0] = new Pair("rtc_rtt_ms", rttBoxed);
                        Double txLoss = stats.txLostrate;
                        fields[1] = new Pair("rtc_tx_loss", txLoss);
                        Double rxLoss = stats.rxLostrate;
                        fields[2] = new Pair("rtc_rx_loss", rxLoss);
                        Integer txJitter = stats.txJitter;
                        fields[3] = new Pair("rtc_tx_jitter_ms", txJitter);
                        Integer rxJitter = stats.rxJitter;
                        fields[4] = new Pair("rtc_rx_jitter_ms", rxJitter);
                        Integer duration = stats.totalDuration;
                        fields[5] = new Pair("rtc_duration_s", duration);
                        Integer users = stats.users;
                        fields[6] = new Pair("rtc_users", users);
                        CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                        client.emitEvent("rtc_room_stats", fields);
                    }
                    return;
                }
                case 23: {
                    RtcClient client = (RtcClient) this.target;
                    CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                    client.getClass();
                    Pair[] fields = new Pair[1];
                    String remoteUserId = (String) this.payload;
                    fields[0] = new Pair("remote_user_id", remoteUserId);
                    // Reports each remote user join with its user id as a client event.
                    client.emitEvent("rtc_remote_user_joined", fields);
                    return;
                }
                default: {
                    MediaPicker picker = (MediaPicker) this.target;
                    Object lock = picker.lock;
                    PendingRequest request = (PendingRequest) this.payload;
                    // The pending-request identity is compared under the picker's lock.
                    // failRequest is called after the lock is released and only if this request
                    // was still the pending one.
                    synchronized (lock) {
                        if (picker.pendingRequest == request) {
                            matched = 1;
                        }
                    }
                    if (matched != 0) {
                        ((MediaPicker) this.target).failRequest(ErrorCode.CANCELLED, "Camera permission request cancelled");
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            // The caught throwable, checked or not, is passed on unchanged rather than wrapped.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to the type parameter is unchecked, so the original throwable is thrown as-is. The
     * RuntimeException return type lets callers write throw and end the method.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
