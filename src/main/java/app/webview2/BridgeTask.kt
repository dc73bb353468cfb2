/*
 * Runs one of many small deferred actions chosen by an integer kind, each branch casting owner,
 * payload and argument to the types that kind expects. Kinds 0 to 17 go through dispatchAction,
 * which covers WebView recovery reporting, permission launches, signed GET and payment calls that
 * answer a web page with JSON, RTC call join and media activation, motion-sync viseme forwarding
 * and teardown, and filtering of RTC engine stats into log events. Other kinds go through
 * collectCertificates, which returns a cleaned certificate chain from an OkHttp CertificatePinner.
 * The private extensions at the end map the names the tasks use onto members of the classes they
 * touch.
 */
package app.webview2

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.webkit.PermissionRequest
import app.auth.AuthSessionCoordinator
import app.auth.DispatchTask as DeferredTask
import app.auth.ErrorResult
import app.auth.SuccessResult
import app.bridge.ErrorCode
import app.bridge.IntegrityModule
import app.bridge.PaymentBridge
import app.bridge.ResultCallback as PermissionPending
import com.solmerel.isle.MainActivity
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer as MotionSyncEngine
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer as MotionSyncSource
import com.ss.bytertc.engine.data.LocalAudioStreamError
import com.ss.bytertc.engine.data.LocalAudioStreamState
import com.ss.bytertc.engine.type.LocalAudioStats
import com.ss.bytertc.engine.type.LocalVideoStats
import com.ss.bytertc.engine.type.LocalVideoStreamError
import com.ss.bytertc.engine.type.LocalVideoStreamState
import com.ss.bytertc.engine.type.NetworkQualityStats
import com.ss.bytertc.engine.type.RemoteAudioStats
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import app.media.MediaPicker
import app.media.PendingRequest
import org.json.JSONException
import org.json.JSONObject
import app.realtime.RealtimeSink as ControlChannelHolder
import app.rtc.CallActionRunnable
import app.rtc.CallException
import app.rtc.MediaMode
import app.rtc.Outcome
import app.rtc.NativeRtcControlError as RtcControlFailure
import app.rtc.NativeRtcHelloPayload
import app.rtc.RealtimeControlClient
import app.rtc.RtcCallSession
import app.rtc.RtcClient
import app.rtc.RtcException
import app.rtc.RtcNetworkQuality
import app.rtc.TokenUpdate as TokenField
import app.rtc.VisemeFrame
import app.rtc.VisemeReset
import app.rtc.RemoteStreamStatus as VisemeResetReason
import app.rtc.VisemeError
import app.rtc.VisemeSequence
import app.integrity.Discarded
import app.integrity.Invalid
import app.integrity.SignedRequestClient
import app.integrity.Unauthorized
import app.integrity.UrlCodec
import app.integrity.ValidPath
import app.integrity.ErrorResult as SignedErrorResult
import app.integrity.SuccessResult as SignedSuccessResult
import app.webview.WebViewResponsivenessEvent
import app.crash3.CrashUtils
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake

/**
 * Task whose kind selects the action; the fields are the owner, payload and
 * argument shared by all kinds.
 */
class BridgeTask(
    @JvmField val owner: Any?,
    @JvmField val payload: Any?,
    @JvmField val argument: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Takes argument before payload and hands them to the primary constructor in its own order, so
     * both constructors end with the same four fields whichever order the caller used.
     */
    constructor(owner: Any?, argument: String, payload: Any?, kind: Int) :
        this(owner, payload, argument, kind)

    /**
     * Runs kinds 0 to 16 by their own branches and treats every other kind as the page-ready
     * timeout of a ControlChannelHolder; invoke only sends kinds 0 to 17 here, so through invoke
     * that branch serves kind 17. Each branch casts its inputs itself, so a task built with the
     * wrong types throws ClassCastException when it runs.
     */
    @Suppress("UNCHECKED_CAST")
    fun dispatchAction() {
        when (kind) {
            // Kind 0, WebView recovery: acts only when the activity's pending recovery record has
            // the same id as the record captured in payload, so a task queued for an older stall
            // does nothing once a newer record has replaced it.
            0 -> {
                val act = owner as MainActivity
                val pending = act.recoveryInfo
                if (pending?.id == (payload as RecoveryInfo).id) {
                    val reportedUrl = argument as String?
                    val event = if (pending!!.stallReported && !pending.recoveryReported) {
                        // An event is built only after a stall was reported and before recovery
                        // was, and setting the flag first means a repeat of this task for the same
                        // record builds no second event.
                        pending.recoveryReported = true
                        // The gap and stale-tick counts are fixed at zero for a recovered event;
                        // only the reason is taken from the stall record.
                        val props = linkedMapOf<String, Any?>(
                            "feature" to "android_webview_responsiveness",
                            "watchdog_policy_version" to "android_webview_responsiveness_v1",
                            "error_class" to "WebViewRecovered",
                            "reason" to pending.reason,
                            "gap_ms" to 0L,
                            "consecutive_stale_ticks" to 0,
                        )
                        if (reportedUrl != null) {
                            val redactedUrl = Uri.parse(reportedUrl).path?.take(200)
                            if (redactedUrl != null) props["last_url"] = redactedUrl
                        }
                        WebViewResponsivenessEvent("webview_recovered", props)
                    } else {
                        null
                    }
                    if (event != null) MainActivity.reportStability(act, event)
                    // The record is cleared whether or not an event was sent, so any matched task
                    // ends the pending recovery.
                    act.recoveryInfo = null
                }
            }
            // Kind 1, a web permission prompt was accepted: the dialog reference is dropped first,
            // and the request goes on only if it is still the activity's pending one, so a stale
            // or replaced request does nothing.
            1 -> {
                val act = owner as MainActivity
                act.permissionDialog = null
                val request = payload as PermissionRequest
                if (act.pendingPermissionRequest !== request) return
                // The hold is taken before the system permission request is launched; this method
                // releases it only when the launch throws.
                act.acquireHold()
                try {
                    act.cameraLauncher.launch(argument as Array<String>)
                } catch (ex: ActivityNotFoundException) {
                    // When no activity can handle the request, the pending state is cleared, the
                    // hold released and the web request denied, then every requested permission is
                    // reported as refused, e.g. [CAMERA, RECORD_AUDIO] becomes {CAMERA=false,
                    // RECORD_AUDIO=false}.
                    act.pendingPermissionRequest = null
                    act.pendingPermissions = null
                    act.releaseHold()
                    request.deny()
                    val perms = argument as Array<String>
                    act.handleDeniedPermissions(perms.associateWith { false })
                }
            }
            // Kinds 2 and 3 are handled by the private methods below.
            2 -> handleSignedGet()
            3 -> handlePaymentResult()
            // Kinds 4 and 5 forward a viseme frame or reset only when payload is the session's
            // current motion-sync analyzer, compared by identity, so callbacks from a replaced
            // analyzer are dropped.
            4 -> {
                val act = owner as RtcCallSession
                if (act.motionSync === payload as MotionSyncSource) act.emitEvent(
                    VisemeFrame(argument as VisemeSequence),
                )
            }
            5 -> {
                val act = owner as RtcCallSession
                if (act.motionSync === payload as MotionSyncSource) act.emitEvent(
                    VisemeReset(argument as VisemeResetReason),
                )
            }
            // Kind 6, motion-sync analyzer error: teardown runs only for the analyzer that is
            // still current.
            6 -> {
                val act = owner as RtcCallSession
                val target = payload as MotionSyncSource
                if (act.motionSync === target) {
                    act.logMotionSync("motion_sync_error")
                    val reference = act.motionSyncRef
                    // Clears the shared reference only while it still points at this analyzer: the
                    // loop retries a failed compareAndSet as long as the value is still the
                    // target, and stops once it is null or another analyzer took its place.
                    while (!reference.compareAndSet(target, null) && reference.get() === target) {
                    }
                    // The transport's session id and the session's analyzer fields are reset so
                    // later events are no longer tied to this analyzer.
                    act.transport.setSessionId(null)
                    act.motionSync = null
                    act.motionSyncHandle = null
                    val engine = target as MotionSyncEngine
                    // The callbacks are detached before the stop with reason ERROR, so the stop
                    // finds none of these three to call.
                    engine.frameCallback = null
                    engine.stateCallback = null
                    engine.errorCallback = null
                    engine.setState(VisemeResetReason.ERROR)
                    // The failure's code and message reach the session as a VisemeError event.
                    val failure = argument as CallException
                    act.dispatchEvent(VisemeError(failure.code, failure.message))
                }
            }
            // Kind 7, reply to a token refresh: sent only while the session is open and the update
            // belongs to the current call; ok is true when the outcome in argument holds no
            // exception.
            7 -> {
                val act = owner as RtcCallSession
                if (!act.closed && (payload as TokenField).callId == act.callId) {
                    val control = act.control as RealtimeControlClient
                    val update = payload as TokenField
                    val callId = update.callId
                    val expiresAt = update.expiresAt
                    val succeeded = Outcome.exceptionOf((argument as Outcome).value) == null
                    // The control client's lock is held while the frame is built and sent, the
                    // same lock taken for client.ready below, so those sends do not interleave.
                    synchronized(control.lock) {
                        val message = JSONObject()
                            .put("type", "rtc.token.updated")
                            .put("call_id", callId)
                            .put("expires_at", expiresAt)
                            .put("ok", succeeded)
                        control.send(message, null)
                    }
                }
            }
            // Kind 8, the RTC room join finished: nothing happens once the session is closed; a
            // failed join reports rtc_error and fails the call, while a successful one marks the
            // session joined, reports latencies and activates media once.
            8 -> {
                val act = owner as RtcCallSession
                if (!act.closed) {
                    val joinResult = payload as Outcome
                    if (joinResult.isSuccess) {
                        act.joined = true
                        val hello = argument as NativeRtcHelloPayload
                        val callId = hello.callId
                        val roomId = hello.room.roomId
                        RtcCallSession.elapsedSinceStart(act, act.connectedAtMs)
                        // Join latency is measured from connectedAtMs; control connect latency is
                        // connectedAtMs minus sessionStartedAtMs floored at 0, so 1500 and 1200
                        // give 300 while a reversed pair gives 0.
                        act.report(
                            RtcCallSession.buildEvent(
                                "rtc_join_success",
                                "call_id" to callId,
                                "rtc_room_id" to roomId,
                                "turn_controller_mode" to hello.turnControllerMode.value,
                                "media_mode" to act.mediaMode.wireName,
                                "rtc_join_latency_ms" to RtcCallSession.elapsedSinceStart(act, act.connectedAtMs),
                                "rtc_control_connect_latency_ms" to
                                    (act.connectedAtMs - act.sessionStartedAtMs).coerceAtLeast(0L),
                            ),
                        )
                        // The activated flag lets the media activation below run at most once per
                        // session even if this task is queued twice.
                        if (!act.closed && act.joined && !act.activated) {
                            act.activated = true
                            // PCM capture for motion sync is registered only when requested,
                            // allowed and not yet prepared; a registration failure is logged and
                            // the call carries on without it.
                            if (act.motionSyncRequested && act.motionSyncAllowed() && !act.pcmPrepared) {
                                try {
                                    (act.client as RtcClient).registerPcmObserver(act.pcmObserver)
                                    act.pcmPrepared = true
                                    act.logMotionSync("motion_sync_pcm_prepared")
                                } catch (e: RtcException) {
                                    act.pcmPrepared = false
                                    act.logMotionSync(
                                        "motion_sync_error",
                                        "motion_sync_error_code" to e.code,
                                        "motion_sync_error_message" to e.detail,
                                    )
                                }
                            }
                            // Start time for the activation latency reported after activateVideo
                            // or activateAudio returns.
                            val activationStartedAt = SystemClock.elapsedRealtime()
                            try {
                                if (act.mediaMode == MediaMode.VIDEO) {
                                    // Video mode needs both an encoder config and a preview
                                    // target; a missing one throws an RtcException that the catch
                                    // below turns into a failed call carrying that code.
                                    val encoderConfig = act.videoEncoderConfig ?: throw RtcException(
                                        "RTC_VIDEO_ENCODER_CONFIG_MISSING",
                                        "Video encoder config is missing",
                                    )
                                    val previewTarget = act.videoPreviewTarget ?: throw RtcException(
                                        "RTC_VIDEO_PREVIEW_FAILED",
                                        "Video preview target is missing",
                                    )
                                    (act.client as RtcClient).activateVideo(encoderConfig, previewTarget)
                                    RtcCallSession.elapsedSinceStart(act, activationStartedAt)
                                    act.report(
                                        RtcCallSession.buildEvent(
                                            "rtc_video_activated",
                                            "rtc_video_activation_latency_ms" to
                                                RtcCallSession.elapsedSinceStart(act, activationStartedAt),
                                            "video_width" to encoderConfig.width,
                                            "video_height" to encoderConfig.height,
                                            "video_encoder_fps" to encoderConfig.fps,
                                            "video_max_kbps" to encoderConfig.maxKbps,
                                        ),
                                    )
                                } else {
                                    (act.client as RtcClient).activateAudio()
                                    RtcCallSession.elapsedSinceStart(act, activationStartedAt)
                                    act.report(
                                        RtcCallSession.buildEvent(
                                            "rtc_audio_activated",
                                            "rtc_audio_activation_latency_ms" to
                                                RtcCallSession.elapsedSinceStart(act, activationStartedAt),
                                        ),
                                    )
                                }
                            } catch (e: Throwable) {
                                // Any throwable ends the call: an RtcException keeps its code and
                                // detail, anything else becomes RTC_ENGINE_ERROR with its message
                                // or a fixed text, and the early return skips stats polling and
                                // client.ready.
                                val rtcError = e as? RtcException
                                val code = rtcError?.code ?: "RTC_ENGINE_ERROR"
                                val message = rtcError?.detail ?: e.message ?: "activate failed"
                                act.lastErrorCode = code
                                act.report(
                                    RtcCallSession.buildEvent(
                                        "rtc_error",
                                        "code" to code,
                                        "message" to message,
                                        "recoverable" to false,
                                    ),
                                )
                                act.failCall(code, message, "rtc_activate_failed", true)
                                return
                            }
                            // An earlier stats task is cancelled without interruption before the
                            // new one starts, so one poller runs, first after 200 ms and then
                            // every 200 ms.
                            act.statsFuture?.cancel(false)
                            act.statsFuture = act.scheduler.scheduleAtFixedRate(
                                CallActionRunnable(act, 0),
                                200L,
                                200L,
                                TimeUnit.MILLISECONDS,
                            )
                            // client.ready is sent under the control lock; a failed send fails the
                            // control session, and in either case the send outcome and the ready
                            // time are posted to the session executor as a kind 3 DispatchTask.
                            val readyAt = SystemClock.elapsedRealtime()
                            val control = act.control as RealtimeControlClient
                            synchronized(control.lock) {
                                val message = JSONObject().put("type", "client.ready")
                                val sendResult = control.sendControl(message)
                                val sendFailure = Outcome.exceptionOf(sendResult)
                                if (sendFailure != null) {
                                    val failureMessage = sendFailure.message
                                        ?: "RTC control send failed"
                                    control.reportFailure(RtcControlFailure("RTC_CONTROL_FAILED", failureMessage))
                                }
                                act.post(DeferredTask(act, sendResult, readyAt, 3))
                            }
                        }
                    } else {
                        // The failure message prefers the RtcException detail, then the exception
                        // message, then a fixed text.
                        val message = (joinResult.exceptionOrNull() as? RtcException)?.detail
                            ?: joinResult.exceptionOrNull()?.message
                            ?: "join failed"
                        act.lastErrorCode = "RTC_JOIN_FAILED"
                        act.report(
                            RtcCallSession.buildEvent(
                                "rtc_error",
                                "code" to "RTC_JOIN_FAILED",
                                "message" to message,
                                "recoverable" to false,
                            ),
                        )
                        act.failCall("RTC_JOIN_FAILED", message, "rtc_join_failed", true)
                    }
                }
            }
            // Kind 9, the foreground service start timed out: reported only if the session has not
            // already ended.
            9 -> {
                val act = owner as RtcCallSession
                if (!act.ended) RtcCallSession.reportForegroundServiceFailure(act, "foreground_start_timeout")
            }
            // Kinds 10 and 11 log local audio or video stream state changes; owner holds the error
            // and may be null, which is logged as none.
            10 -> {
                val error = (owner as LocalAudioStreamError?)?.name ?: "none"
                val act = payload as RtcClient
                val state = argument as LocalAudioStreamState
                act.logEvent(
                    "rtc_local_audio_state",
                    "rtc_local_audio_state" to state.name,
                    "rtc_local_audio_error" to error,
                )
            }
            11 -> {
                val error = (owner as LocalVideoStreamError?)?.name ?: "none"
                val act = payload as RtcClient
                val state = argument as LocalVideoStreamState
                act.logEvent(
                    "rtc_local_video_state",
                    "media_mode" to act.config.mediaMode.wireName,
                    "rtc_local_video_state" to state.name,
                    "rtc_local_video_error" to error,
                )
                // A FAILED video state is also raised as RTC_VIDEO_CAPTURE_FAILED, with the error
                // name in the message.
                if (state == LocalVideoStreamState.LOCAL_VIDEO_STREAM_STATE_FAILED) {
                    RtcClient.reportError(
                        act,
                        RtcException(
                            "RTC_VIDEO_CAPTURE_FAILED",
                            "Local video failed: $error",
                        ),
                    )
                }
            }
            // Kind 12, local stats: audio is logged only at a loss rate of 0.05 or more, so 0.04
            // is skipped and 0.05 logged; video uplink stats are logged on each call while video
            // is published and the stats are present.
            12 -> {
                val act = owner as LocalAudioStats?
                val rtc = payload as RtcClient
                if (act != null) {
                    val lossRatio = act.audioLossRate
                    if (lossRatio >= 0.05) {
                        rtc.logEvent(
                            "rtc_local_audio_stats",
                            "rtc_audio_loss" to lossRatio,
                            "rtc_audio_rtt_ms" to act.rtt,
                            "rtc_audio_jitter_ms" to act.jitter,
                            "rtc_audio_send_kbps" to act.sendKBitrate,
                        )
                    }
                }
                if (rtc.videoActive) (argument as LocalVideoStats?)?.let {
                    rtc.logEvent(
                        "rtc_video_uplink_stats",
                        "media_mode" to rtc.config.mediaMode.wireName,
                        "rtc_video_sent_fps" to it.sentFrameRate,
                        "rtc_video_sent_kbps" to it.sentKBitrate,
                        "rtc_video_rtt_ms" to it.rtt,
                        "rtc_video_packet_loss" to it.videoLossRate,
                        "video_width" to it.encodedFrameWidth,
                        "video_height" to it.encodedFrameHeight,
                        "video_encoder_fps" to it.encoderOutputFrameRate,
                    )
                }
            }
            // Kind 13, network quality: the listener is called only when the local side or any
            // remote side has tx or rx quality of 4 or more; local 2 and 3 with one remote at 4
            // triggers it, all values below 4 do not. A null uid becomes an empty string.
            13 -> {
                val local = owner as NetworkQualityStats
                val locallyLimited = local.txQuality >= 4 || local.rxQuality >= 4
                val remoteStats = payload as List<NetworkQualityStats>
                val remoteLimited = remoteStats.any { it.txQuality >= 4 || it.rxQuality >= 4 }
                if (locallyLimited || remoteLimited) {
                    (argument as RtcClient).networkQualityListener?.invoke(
                        RtcNetworkQuality(
                            local.uid.orEmpty(),
                            local.txQuality,
                            local.rxQuality,
                            local.fractionLost,
                            local.rtt,
                        ),
                        remoteStats.map {
                            RtcNetworkQuality(
                                it.uid.orEmpty(),
                                it.txQuality,
                                it.rxQuality,
                                it.fractionLost,
                                it.rtt,
                            )
                        },
                    )
                }
            }
            // Kind 14, remote audio stats: logged when loss is at least 0.05, the frozen rate is
            // above zero, or the stall count rose since the previous report; counts 3 then 5 log
            // once, while 5 then 5 logs only if loss or frozen rate qualify.
            14 -> {
                val act = owner as RemoteAudioStats
                val rtc = payload as RtcClient
                val stallIncreased = act.stallCount > rtc.lastStallCount
                // Stored before the check so the next report compares against this one even when
                // this one logs nothing.
                rtc.lastStallCount = act.stallCount
                val lossRatio = act.audioLossRate
                if (lossRatio >= 0.05 || act.frozenRate > 0 || stallIncreased) {
                    rtc.logEvent(
                        "rtc_remote_audio_stats",
                        "remote_user_id" to (argument as String? ?: ""),
                        "rtc_audio_loss" to lossRatio,
                        "rtc_audio_rtt_ms" to act.rtt,
                        "rtc_audio_jitter_ms" to act.jitter,
                        "rtc_audio_stall_count" to act.stallCount,
                        "rtc_audio_stall_ms" to act.stallDuration,
                        "rtc_audio_frozen_rate" to act.frozenRate,
                        "rtc_audio_e2e_delay_ms" to act.e2eDelay,
                    )
                }
            }
            // Kind 15, token update: the room must exist and the client must be joined, not
            // leaving and not released; any nonzero code from updateToken counts as a rejection.
            15 -> {
                val act = owner as RtcClient
                val token = argument as String
                val result = runCatching {
                    val currentRoom = act.room
                    if (act.released || act.leaving || !act.joined || currentRoom == null) {
                        throw RtcException(
                            "RTC_TOKEN_UPDATE_FAILED",
                            "RTC room is unavailable",
                        )
                    }
                    val code = currentRoom.updateToken(token)
                    if (code != 0) {
                        throw RtcException(
                            "RTC_TOKEN_UPDATE_FAILED",
                            "RTC token update rejected: $code",
                        )
                    }
                }
                // The callback always receives an Outcome, Unit on success or the failure wrapped
                // by CrashUtils.toFailure, so an exception in the update never escapes this task.
                val callback = payload as Function1<Any?, Any?>
                val failure = result.exceptionOrNull()
                val outcomeValue: Any = if (failure == null) Unit else CrashUtils.toFailure(failure)
                callback(Outcome(outcomeValue))
            }
            // Kind 16, camera permission for the media picker: the pending request is compared
            // under the picker's lock, and the launch happens outside the lock only if payload is
            // still the pending request.
            16 -> {
                val act = owner as MediaPicker
                val lock = act.lock
                val request = payload as PendingRequest
                var shouldCancelStaleRequest = false
                synchronized(lock) {
                    if (act.pendingRequest === request) {
                        shouldCancelStaleRequest = true
                    }
                }
                if (shouldCancelStaleRequest) {
                    val controller = owner as MediaPicker
                    val type = argument as Function0<*>
                    val requestId = payload as PendingRequest
                    // The permission callback holding the picker, the action in argument and the
                    // request is set before launching; if no activity can handle the launch, the
                    // request fails with IO_ERROR.
                    controller.permissionCallback = PermissionPending(controller, type, requestId, 2)
                    try {
                        (owner as MediaPicker).cameraPermissionLauncher.launch("android.permission.CAMERA")
                    } catch (e: ActivityNotFoundException) {
                        (owner as MediaPicker).failRequest(ErrorCode.IO_ERROR, "Camera permission request unavailable")
                    }
                }
            }
            else -> {
                // Kind 17, or any other kind reaching this method: the page-ready timeout of the
                // realtime sink.
                val holder = owner as ControlChannelHolder
                val shouldFail = synchronized(holder.lock) {
                    // Fails only if the page is still not ready and events are queued.
                    val pending = !holder.pageReady && holder.pendingMessages.isNotEmpty()
                    // The scheduled flag is cleared under the lock in every case, so after this
                    // task the holder no longer records a pending timeout.
                    holder.readyTimeoutScheduled = false
                    pending
                }
                if (shouldFail) {
                    // The failure handler runs outside the lock and receives the reason, argument
                    // and payload.
                    val reload = holder.failureHandler
                    reload.invoke("page_not_ready_timeout", argument as String, payload as String?)
                }
            }
        }
    }

    /**
     * Returns a certificate chain from the pinner in owner. Kind 18 cleans the list in payload for
     * the host name in argument, or keeps it unchanged when the pinner has no cleaner, and casts
     * each entry to X509Certificate; any other kind cleans the peer certificates of a Handshake
     * for the host of an Address.
     */
    @Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    fun collectCertificates(): List<*>? {
        return when (kind) {
            18 -> {
                val cleaner = (owner as CertificatePinner).certificateChainCleaner
                val original = payload as List<Certificate>
                val chain = if (cleaner != null) {
                    cleaner.clean(original, argument as String)
                } else {
                    payload as List<Certificate>
                }
                // Each element is cast, so a certificate that is not X509 throws
                // ClassCastException.
                chain.map { it as X509Certificate }
            }
            else -> {
                // This branch requires the cleaner to be non-null and throws otherwise.
                val cleaner = (owner as CertificatePinner).certificateChainCleaner!!
                val peerCertificates = (payload as Handshake).peerCertificates
                // The host is taken from the address URL, so the chain is cleaned for the host the
                // connection was made to.
                cleaner.clean(peerCertificates, (argument as Address).url.host)
            }
        }
    }

    /**
     * Validates a relative path sent by the page, requests it with a signed access token and
     * always answers through the callbacks with JSON. The steps run as: validate, check the
     * session generation, get a token, execute, retry once on Unauthorized, report the endpoint
     * and result, then deliver the JSON.
     */
    @Throws(IOException::class, JSONException::class)
    private fun handleSignedGet() {
        val integrity = owner as IntegrityModule
        val path = argument as String
        val client = integrity.signedClient as SignedRequestClient

        // Checks run in order and the first failure wins, giving an Invalid with its reason; a
        // path that passes all of them becomes a ValidPath holding the full path and its raw path.
        val validatedRequest: Any = run validate@{
            // Limits count UTF-8 bytes, not characters: 2048 bytes for the whole path and 512
            // bytes for each decoded query value.
            if (path.toByteArray(Charsets.UTF_8).size > 2048) {
                return@validate Invalid("path_too_long")
            }
            // The path must start with exactly one slash, because a leading // such as //host/x
            // parses as a network path with an authority.
            if (!path.startsWith("/") || path.startsWith("//")) {
                return@validate Invalid("path_not_relative")
            }
            // Rejects any character below space and DEL, for example a tab or a newline.
            if (path.any { it < ' ' || it == '\u007f' }) {
                return@validate Invalid("control_character")
            }
            val uri = try {
                URI(path)
            } catch (e: URISyntaxException) {
                return@validate Invalid("invalid_uri")
            }
            // Even after the slash check, the parsed URI must have no scheme, authority, user info
            // or fragment, so /a#b is rejected.
            if (uri.isAbsolute || uri.rawAuthority != null || uri.userInfo != null || uri.rawFragment != null) {
                return@validate Invalid("path_not_relative")
            }
            val rawPath = uri.rawPath ?: return@validate Invalid("missing_path")
            // Only raw paths listed in UrlCodec.allowedQueryKeys are accepted, and the listed
            // value is the set of keys allowed for that path; an unlisted path fails even with no
            // query.
            val allowedKeys = UrlCodec.allowedQueryKeys[rawPath] ?: return@validate Invalid("path_not_allowed")
            val seenKeys = LinkedHashSet<String>()
            val rawQuery = uri.rawQuery
            // The query is split on &, so an empty part as in a=1&&b=2 fails; a part without = is
            // a key with an empty value, so flag gives key flag and value empty.
            if (!rawQuery.isNullOrEmpty()) {
                for (part in rawQuery.split('&')) {
                    if (part.isEmpty()) return@validate Invalid("invalid_query")
                    val separator = part.indexOf('=')
                    val rawKey = if (separator >= 0) part.substring(0, separator) else part
                    val rawValue = if (separator >= 0) part.substring(separator + 1) else ""
                    // Keys and values are decoded before the remaining checks, so the allow-list,
                    // duplicate and control-character checks see decoded text; input that fails to
                    // decode is rejected.
                    val key = UrlCodec.decode(rawKey) ?: return@validate Invalid("invalid_query_encoding")
                    val value = UrlCodec.decode(rawValue) ?: return@validate Invalid("invalid_query_encoding")
                    if (!allowedKeys.contains(key)) return@validate Invalid("query_key_not_allowed")
                    // The duplicate check uses decoded keys, so a=1&a=2 is rejected.
                    if (!seenKeys.add(key)) return@validate Invalid("duplicate_query_key")
                    if (value.toByteArray(Charsets.UTF_8).size > 512) {
                        return@validate Invalid("query_value_too_long")
                    }
                    if (key.any { it < ' ' || it == '\u007f' } || value.any { it < ' ' || it == '\u007f' }) {
                        return@validate Invalid("control_character")
                    }
                }
            }
            ValidPath(path, rawPath)
        }

        // Endpoint name used for reporting: the two listed paths get their own names, while every
        // other path and every invalid request report as signed_get.
        val signedEndpoint = when (validatedRequest) {
            is ValidPath -> when (validatedRequest.path) {
                "/sse/token" -> "sse_token"
                "/realtime/call/eligibility" -> "realtime_call_eligibility"
                else -> "signed_get"
            }
            is Invalid -> "signed_get"
            else -> throw NoWhenBranchMatchedException()
        }
        val finalResponse: Any = when (validatedRequest) {
            is ValidPath -> {
                // The session generation is taken once and checked again after each slow step; if
                // it has changed, the result becomes Discarded instead of a response meant for
                // another session.
                val sessionGeneration = AuthSessionCoordinator.currentSessionId()
                if (!AuthSessionCoordinator.isCurrentSession(sessionGeneration)) {
                    val gate = AuthSessionCoordinator.toClientIntegrityReason()
                    val code = gate ?: ErrorCode.CLIENT_INTEGRITY_RETRYABLE
                    // Ordinals 16, 17 and 18 of the error code pick a fixed message; any other
                    // ordinal, the retryable default included, reads as pending verification.
                    val message = when (code.ordinal) {
                        16 -> "Authentication required"
                        17 -> "App upgrade required"
                        18 -> "Device verification blocked"
                        else -> "Device verification pending"
                    }
                    // The integrity reason is read under the coordinator lock and returned as the
                    // error reason.
                    val integrityReason = synchronized(AuthSessionCoordinator.LOCK) {
                        AuthSessionCoordinator.integrityReason
                    }
                    SignedErrorResult(
                        code,
                        message,
                        null,
                        integrityReason,
                        "signed_get",
                    )
                } else {
                    client.tokenProvider.accessToken("signed_get").let { tokenResult ->
                        if (tokenResult !is SuccessResult) {
                            SignedRequestClient.toAccessTokenError(tokenResult)
                        } else if (!AuthSessionCoordinator.isCurrentSession(sessionGeneration)) {
                            Discarded.INSTANCE
                        } else {
                            val token = tokenResult.token
                            // A first response that is not Unauthorized is parsed directly with
                            // the retry flag false.
                            val firstRawResponse = client.execute(validatedRequest, token)
                            if (firstRawResponse !is Unauthorized) {
                                SignedRequestClient.parseResponse(
                                    firstRawResponse,
                                    sessionGeneration,
                                    false,
                                    validatedRequest.path,
                                )
                            } else if (!AuthSessionCoordinator.isCurrentSession(sessionGeneration)) {
                                Discarded.INSTANCE
                            } else {
                                // Refresh the rejected token once, unless the session changed meanwhile.
                                val provider = client.tokenProvider
                                val retryTokenResult = if (!AuthSessionCoordinator.isCurrentSession(sessionGeneration)) {
                                    val retryCode = AuthSessionCoordinator.toClientIntegrityReason()
                                        ?: ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED
                                    ErrorResult(retryCode, "Authentication state changed", null)
                                } else {
                                    // The refresh is keyed by the generation and a string holding
                                    // the rejected token, and its result supplies the retry token.
                                    AuthSessionCoordinator.refreshOnce(
                                        sessionGeneration,
                                        "unauthorized:$token",
                                        DeferredTask(1, sessionGeneration, provider, token),
                                    ).result
                                }
                                if (retryTokenResult !is SuccessResult) {
                                    SignedRequestClient.toAccessTokenError(retryTokenResult)
                                } else if (!AuthSessionCoordinator.isCurrentSession(sessionGeneration)) {
                                    Discarded.INSTANCE
                                } else {
                                    // The retried response is parsed with the retry flag true and
                                    // is never retried again, so one request makes at most two
                                    // calls.
                                    val retryRawResponse = client.execute(validatedRequest, retryTokenResult.token)
                                    SignedRequestClient.parseResponse(
                                        retryRawResponse,
                                        sessionGeneration,
                                        true,
                                        validatedRequest.path,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            is Invalid -> SignedErrorResult(
                ErrorCode.INVALID_PARAMS,
                "Invalid signed request path",
                null,
                validatedRequest.reason,
                "signed_get",
            )
            else -> throw NoWhenBranchMatchedException()
        }

        // The endpoint and result are reported for every outcome, invalid paths included, before
        // the JSON is built.
        client.dispatcher.dispatch(signedEndpoint, finalResponse)

        // Success gives ok true with data or JSON null; an error adds httpStatus, reason and
        // action only when present; Discarded becomes a retryable error with reason
        // session_generation_changed.
        val json = when (finalResponse) {
            is SignedSuccessResult -> JSONObject()
                .put("ok", true)
                .put("data", finalResponse.data ?: JSONObject.NULL)
                .toString()
            is SignedErrorResult -> CrashUtils.buildErrorJson(
                finalResponse.code,
                finalResponse.message,
                JSONObject().apply {
                    finalResponse.httpStatus?.let { put("httpStatus", it.toInt()) }
                    finalResponse.reason?.let { put("reason", it) }
                    finalResponse.action?.let { put("action", it) }
                },
            )
            Discarded.INSTANCE -> CrashUtils.buildErrorJson(
                ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                "Authentication state changed",
                JSONObject()
                    .put("reason", "session_generation_changed")
                    .put("action", "signed_get"),
            )
            else -> throw NoWhenBranchMatchedException()
        }
        // payload is the callback id the page is waiting on.
        integrity.callbacks.deliver(payload as String, json)
    }

    /**
     * Runs the payment invoker with the order string in argument and always delivers one JSON
     * result to the message id in payload, including when the invoker throws.
     */
    private fun handlePaymentResult() {
        val bridge = owner as PaymentBridge
        val msgId = payload as String
        val orderInfo = argument as String

        val resultJson: String = try {
            val payResult = bridge.payInvoker(orderInfo)
            // A missing status or memo reads as an empty string, so an empty status falls into the
            // else branch.
            val resultStatus = payResult["resultStatus"] ?: ""
            val memo = payResult["memo"] ?: ""

            val details = JSONObject().put("resultStatus", resultStatus).put("memo", memo)

            // Status 9000 gives ok with success true, 6001 gives CANCELLED, 4000, 4001 and 6007
            // give PAYMENT_FAILED, and any other status gives ok with success false and pending
            // true; a blank memo falls back to a fixed message, which for PAYMENT_FAILED includes
            // the status.
            when (resultStatus) {
                "9000" -> {
                    // details is extended in place, so data holds resultStatus, memo and success
                    // together.
                    val data = details.put("success", true)
                    JSONObject().put("ok", true).put("data", data).toString()
                }

                "6001" -> {
                    val msg = memo.ifBlank { "用户取消支付" }
                    val errDetails = JSONObject().put("resultStatus", resultStatus)
                    val error = JSONObject().put("code", "CANCELLED").put("message", msg).put("details", errDetails)
                    JSONObject().put("ok", false).put("error", error).toString()
                }

                "4000", "4001", "6007" -> {
                    val msg = memo.ifBlank { "支付失败 ($resultStatus)" }
                    val errDetails = JSONObject().put("resultStatus", resultStatus)
                    val error = JSONObject().put("code", "PAYMENT_FAILED").put("message", msg).put("details", errDetails)
                    JSONObject().put("ok", false).put("error", error).toString()
                }

                else -> {
                    val data = details.put("success", false).put("pending", true)
                    JSONObject().put("ok", true).put("data", data).toString()
                }
            }
        } catch (e: Exception) {
            // Any exception from the invoker or from building the JSON becomes an IO_ERROR result,
            // so the page still gets a reply.
            Log.e("BridgePayment", "Alipay SDK call failed", e)
            val error = JSONObject()
                .put("code", "IO_ERROR")
                .put("message", "支付宝调用失败，请重试")
            JSONObject().put("ok", false).put("error", error).toString()
        }

        // Delivery happens on every path, once per task.
        bridge.dispatchResult(msgId, resultJson)
    }

    /**
     * Kinds 0 to 17 run as actions and return Unit; every other kind, negative ones included,
     * returns the certificate list.
     */
    override fun invoke(): Any? = when (kind) {
        in 0..17 -> dispatchAction()
        else -> collectCertificates()
    }
}

// The tasks above read these members by the names they had before the classes were joined; each
// name stands for the member it returns or calls.
private val RecoveryInfo.id: String get() = recoveryId
/**
 * stallReported reads recovering and recoveryReported reads and writes reported on the same
 * record.
 */
private val RecoveryInfo.stallReported: Boolean get() = recovering
private var RecoveryInfo.recoveryReported: Boolean
    get() = reported
    set(value) { reported = value }
private val RecoveryInfo.reason: String get() = cause

private fun MainActivity.acquireHold() = beginSuspend()
private fun MainActivity.releaseHold() = endSuspend()

private val RtcCallSession.closed: Boolean get() = ended
private var RtcCallSession.activated: Boolean
    get() = publishing
    set(value) { publishing = value }
private var RtcCallSession.motionSync: MotionSyncSource?
    get() = rtcEngine
    set(value) { rtcEngine = value }
private var RtcCallSession.motionSyncHandle: app.rtc.VisemeAnalysisProfile?
    get() = activeRoute
    set(value) { activeRoute = value }
private val RtcCallSession.motionSyncRef get() = pendingRoute
private val RtcCallSession.motionSyncRequested: Boolean get() = videoEnabled
/**
 * The clock value is invoked and cast to Boolean, so it must return a Boolean or this throws.
 */
private fun RtcCallSession.motionSyncAllowed(): Boolean = clock.invoke() as Boolean
private var RtcCallSession.pcmPrepared: Boolean
    get() = pcmCaptureEnabled
    set(value) { pcmCaptureEnabled = value }
private val RtcCallSession.client get() = transport
private val RtcCallSession.pcmObserver get() = sessionEventSink
private val RtcCallSession.control get() = controlClient
private val RtcCallSession.videoEncoderConfig get() = stats
private val RtcCallSession.videoPreviewTarget get() = metrics
private var RtcCallSession.statsFuture: java.util.concurrent.ScheduledFuture<*>?
    get() = heartbeatTask
    set(value) { heartbeatTask = value }
private val RtcCallSession.scheduler get() = schedulerExecutor
private fun RtcCallSession.report(event: JSONObject) = emitEvent(event)
private fun RtcCallSession.emitEvent(event: app.update.Analytics) = dispatchEvent(event)
private fun RtcCallSession.logMotionSync(name: String, vararg fields: Pair<String, Any?>) =
    emitMotionSyncEvent(name, *fields)
private fun RtcCallSession.failCall(code: String, message: String, reason: String, sendGoodbye: Boolean) =
    failWithError(code, message, reason, sendGoodbye)
/**
 * Posting runs the task on the session's executor rather than on the calling thread.
 */
private fun RtcCallSession.post(task: () -> Any?) = runOnExecutor(task)

private var MotionSyncEngine.frameCallback: Function1<Any?, Any?>?
    get() = onStarted
    set(value) { onStarted = value }
private var MotionSyncEngine.stateCallback: Function1<Any?, Any?>?
    get() = onStopped
    set(value) { onStopped = value }
private var MotionSyncEngine.errorCallback: Function1<Any?, Any?>?
    get() = onAborted
    set(value) { onAborted = value }
private fun MotionSyncEngine.setState(reason: VisemeResetReason) = stop(reason)

private fun RealtimeControlClient.send(frame: JSONObject, callback: app.rtc.CallEventForwarder?) =
    sendAndReport(frame, callback)
private fun RealtimeControlClient.reportFailure(error: RtcControlFailure) = failSession(error)

/**
 * Success means the wrapped value carries no exception as reported by Outcome.exceptionOf.
 */
private val Outcome.isSuccess: Boolean get() = Outcome.exceptionOf(value) == null
private fun Outcome.exceptionOrNull(): Throwable? = Outcome.exceptionOf(value)
private val NativeRtcHelloPayload.room get() = rtc
private val RtcException.detail: String? get() = message

private fun RtcClient.logEvent(name: String, vararg fields: Pair<String, Any?>) = emitEvent(name, *fields)
private val RtcClient.config get() = stats
private val RtcClient.videoActive: Boolean get() = videoPublished
private val RtcClient.networkQualityListener get() = sinkListener
private var RtcClient.lastStallCount: Int
    get() = retryCount
    set(value) { retryCount = value }
private val RtcClient.released: Boolean get() = needsRelease
private fun RtcClient.activateVideo(config: app.rtc.VideoEncoderConfig2, target: app.rtc.VideoPreviewTarget) =
    activateAudioVideo(config, target)
/**
 * Registering the PCM observer enables remote PCM capture into the given sink.
 */
private fun RtcClient.registerPcmObserver(sink: app.rtc.CallEventForwarder) = enableRemotePcmCapture(sink)

private var MediaPicker.permissionCallback: Function1<Any?, Any?>?
    get() = activeCall
    set(value) { activeCall = value }
private val MediaPicker.cameraPermissionLauncher get() = pickMediaLauncher

private val ControlChannelHolder.pendingMessages get() = buffer
private var ControlChannelHolder.readyTimeoutScheduled: Boolean
    get() = flushScheduled
    set(value) { flushScheduled = value }
private val ControlChannelHolder.failureHandler get() = metrics

private val IntegrityModule.signedClient get() = store
private val IntegrityModule.callbacks get() = webDispatcher
/**
 * Delivers the JSON to the page by calling the function with the callback id first and the JSON
 * second.
 */
private fun Function2<Any?, Any?, Any?>.deliver(callbackId: String, json: String) = invoke(callbackId, json)
private val SignedRequestClient.tokenProvider get() = signer
private fun app.auth.SessionRefresher.accessToken(source: String) = obtainAccess(source)
private fun SignedRequestClient.Companion.toAccessTokenError(result: app.auth.AccessTokenResult) =
    accessTokenError(result)
private fun app.integrity.SignedGetReporter.dispatch(endpoint: Any?, response: Any?) = invoke(endpoint, response)

/**
 * The invoker result is cast unchecked to a string map, so a value of another type only fails when
 * an entry is read as a String.
 */
@Suppress("UNCHECKED_CAST")
private fun PaymentBridge.payInvoker(orderInfo: String): Map<String, String?> =
    orderCallback.invoke(orderInfo) as Map<String, String?>
