/*
 * Connects a WebView page to native call features: page calls arrive through handleBridgeMethod as
 * a method name plus JSON params, and each returns a JSON string shaped as ok with data, or ok
 * false with an error code and message. Native events and delayed results go back into page
 * scripts through dispatchCallEvent and dispatchBridgeResult. The fields hold the shared call
 * state: the active RtcCallSession, the saved pre-call audio settings, wake locks, the proximity
 * listener, the audio device callback and the route flags. Calls that act on the session are
 * submitted to its worker executor and waited on, most with a 2000 ms limit. The dialing and
 * connected states set up routing, sensors and wake locks, while the ended state, endNativeCall
 * and resetCallState tear them down.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.webkit.WebView
import app.call2.CallTypeHelper
import app.call.CallUtils
import app.crash3.CrashUtils
import app.crash.MemorySampler
import app.nativebridge.NativeBridge
import app.rtc.Amplitude
import app.rtc.BargeInTrigger
import app.rtc.CallExperience
import app.rtc.CallFailureException
import app.rtc.CaptureDiag
import app.rtc.CallStateTask
import app.rtc.Connected
import app.rtc.Ended
import app.rtc.ErrorEvent
import app.rtc.Marker
import app.rtc.MediaMode
import app.rtc.NativeRtcCallSessionError
import app.rtc.ObserveAction
import app.rtc.Outcome
import app.rtc.RemoteStreamStatus
import app.rtc.RealtimeControlClient
import app.rtc.RtcCallSession
import app.rtc.RtcException
import app.rtc.CallSettings
import app.rtc.SetMutedTask
import app.rtc.StateChangeEvent
import app.rtc.SwitchCameraTask
import app.rtc.TextureViewTask
import app.rtc.Transcript
import app.rtc.TurnEmotion2
import app.rtc.VideoOverlayController
import app.rtc.VideoPreviewFrame
import app.rtc.VisemeError
import app.rtc.VisemeFrame
import app.rtc.VisemeReset
import app.rtc.VideoCaptureTask
import app.splash.ApiCompat
import app.update.Analytics
import app.webview2.RtcCallbackTask
import app.webview2.UiThreadRunner
import com.ralnevan.lite.AppSupport
import com.solmerel.isle.MainActivity
import com.solmerel.isle.call.CallForegroundService
import com.solmerel.isle.call.rtc.SupportChecker
import com.ss.bytertc.engine.RTCEngine
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView receives every event and result script. The overlay may be null, and then the
 * preview frame methods fail. The runner is invoked as a function with a media mode and a start
 * task by startNativeRtcCall.
 */
class NativeCallBridge(
    @JvmField val webView: WebView,
    overlay: VideoOverlayController?,
    runner: UiThreadRunner,
) {
    /**
     * Null here makes setNativeRtcVideoPreviewFrame and clearNativeRtcVideoPreviewFrame answer
     * NATIVE_RTC_VIDEO_UNAVAILABLE, but only after the video session check has passed.
     */
    @JvmField
    val videoOverlay = overlay
    /**
     * Called only by startNativeRtcCall; any exception it throws is reported to the page as
     * IO_ERROR with the exception's message.
     */
    private val permissionRequester = runner
    /**
     * Held as a function and evaluated on each use, so getCapabilities and configureViseme ask the
     * checker anew every time.
     */
    private val visemeSupport: () -> Boolean = SupportChecker::isSupported
    /**
     * One executor serves both paths: ordinary events are run on it directly, and viseme scripts
     * go through scriptQueue, which wraps this same executor.
     */
    private val scriptExecutor = WebViewTask(webView, 0)
    /**
     * The application context is used for every system service lookup and is also stored as the
     * memory sampler's context, so neither is tied to the WebView's own context.
     */
    @JvmField
    val context: Context = webView.context.applicationContext
    /**
     * Holds a single replaceable pending slot for viseme frames and a FIFO queue for reset and
     * error scripts; dispatchCallEvent fills both and calls runNext.
     */
    private val scriptQueue = EvaluationQueue(scriptExecutor)

    /**
     * Control channel client handed to each native RTC session this bridge starts.
     */
    @JvmField
    val controlClient = RealtimeControlClient()

    /**
     * Volatile, so a write on one thread is visible to bridge calls on another. Handlers copy it
     * into a local once and work on that copy, so a concurrent clear cannot turn it null partway
     * through a call.
     */
    @JvmField
    @Volatile
    var session: RtcCallSession? = null

    /**
     * Partial wake lock for a connected call, acquired with a 600000 ms (10 minute) timeout. A new
     * connected report replaces it, and it is released by the ended state and by resetCallState.
     */
    var callWakeLock: PowerManager.WakeLock? = null
    /**
     * Created lazily by acquireProximityWakeLock and set to not reference counted, so a single
     * release drops it no matter how many acquires came before.
     */
    var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * The last focus request made by enterCallAudioModePublic; the ended state abandons this exact
     * request and then clears it.
     */
    var audioFocusRequest: AudioFocusRequest? = null
    var savedSpeakerphoneOn: Boolean = false
    var savedAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Guards savedSpeakerphoneOn and savedAudioMode. Only the first enterCallAudioModePublic after
     * a reset captures them, so later route changes made while in communication mode do not
     * overwrite the pre-call values. Only the ended state clears it.
     */
    var audioStateSaved: Boolean = false

    /**
     * Non-null exactly while this bridge has a proximity listener registered;
     * registerProximitySensor uses it to avoid registering twice.
     */
    var proximityListener: ProximitySensorListener? = null
    var proximityEnabled: Boolean = false
    /**
     * Null until the listener reports a reading, and reset to null on every register and
     * unregister. reconcileRoute picks the earpiece only when this is exactly true, so null is
     * treated the same as false.
     */
    @JvmField
    var proximityState: Boolean? = null

    /**
     * Non-null while an AudioDeviceMonitor is registered with the AudioManager;
     * registerDeviceCallback returns early while it is set.
     */
    var deviceCallback: AudioDeviceMonitor? = null

    // Route bookkeeping
    @JvmField
    var callConnected: Boolean = false
    /**
     * True only while SCO was started by startScoIfAvailable. stopBluetoothSco does nothing when
     * this is false, so an SCO link this bridge did not start is left alone.
     */
    var scoStarted: Boolean = false
    /**
     * True after the page asked for a specific route. reconcileRoute then uses audioRoute even
     * when an external output is connected, instead of leaving routing to that device.
     */
    @JvmField
    var manualRoute: Boolean = false
    /**
     * The route last applied successfully or requested; every teardown path resets it to SPEAKER,
     * and getAudioDiagnostics reports its label as preferredRoute.
     */
    var audioRoute: AudioRoute2 = AudioRoute2.SPEAKER

    // Proximity / timing
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one tracked runnable. cancelPendingRunnable removes it from mainHandler and forgets
     * it, and every teardown path calls that method.
     */
    @JvmField
    var pendingRunnable: Runnable? = null

    // ---- JS -> Native result dispatch ----
    fun dispatchBridgeResult(requestId: String, resultJson: String) {
        // Sends an asynchronous result for requestId to the page as an object holding requestId
        // and result. If the result text cannot be parsed, for example "not json", a result with
        // ok false and code IO_ERROR, message "Invalid bridge result", is sent instead, so the
        // page still gets an answer for that id.
        val resultObj = try {
            JSONObject(resultJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", "IO_ERROR").put("message", "Invalid bridge result"))
        }
        val payload = JSONObject().put("requestId", requestId).put("result", resultObj)
        // The payload's JSON text is spliced in as an object literal. The guard makes the script
        // do nothing when the page has not defined window.__nativeBridgeDispatch.
        val script = "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch($payload);"
        // The script is handed to the WebView with post, whose runnable runs on the UI thread, so
        // this method may be called from any thread.
        webView.post(androidx.activity.p_2(this, 5, script))
    }

    // ---- JS -> Native calls (returns the JSON response string) ----
    fun handleBridgeMethod(method: String, params: JSONObject): String {
        // Every branch returns a JSON string; invalid parameters produce an INVALID_PARAMS
        // response and unknown methods an UNSUPPORTED one. Session-bound branches block the
        // calling thread while waiting on the session's worker, up to 2000 ms each;
        // configureViseme waits without a limit.
        return when (method) {
        "getCapabilities" -> {
            // The same version string is reported for the call, video and visual observation
            // bridges.
            val bridgeVersion = "1.0.0"
            // If the SDK version lookup fails, the failure is logged and "unknown" is reported, so
            // getCapabilities itself never fails on it.
            val sdkVersion = runCatching { RTCEngine.getSDKVersion() }
                .onFailure { Log.w("BridgeCall", "getSDKVersion failed", it) }
                .getOrDefault("unknown")
            JSONObject().put("ok", true).put("data", JSONObject()
                .put("supportsNativeRtcCall", true)
                .put("supportsNativeRtcVideoCall", true)
                .put("supportsNativeRtcMicMute", true)
                .put("supportsS2SFastCall", true)
                .put("supportsNativeVisemeV1", visemeSupport())
                .put("nativeVisemeVersion", "motionsync-native-5-r.2/bridge-v1")
                .put("nativeRtcSdkVersion", sdkVersion)
                .put("nativeRtcBridgeVersion", bridgeVersion)
                .put("nativeRtcVideoBridgeVersion", bridgeVersion)
                .put("nativeRtcVisualObservationBridgeVersion", bridgeVersion)).toString()
        }
        "sendNativeRtcVisualObservationV1" -> {
            // optString yields "" when the action is missing, and "" matches no wireName unless
            // one is empty. The value is trimmed and lowercased first, so an action sent as " Foo
            // " matches the entry whose wireName is "foo".
            val actionName = params.optString("action")
            val action = ObserveAction.values().firstOrNull { it.wireName == actionName.trim().lowercase() }
                ?: return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "Unsupported visual observation action: $actionName",
                    null,
                )
            // Allows 1 to 64 letters, digits, underscores or hyphens; a missing captureId becomes
            // "" and is rejected.
            val captureId = params.optString("captureId")
            if (!captureIdPattern.matches(captureId)) {
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid captureId", null)
            }
            // Only a fixed 10 second observation window is accepted.
            val duration = params.opt("maxDurationMs")
            // The value must be a JSON number equal to 10000: 10000 and 10000.0 pass, while 9999
            // or the string "10000" are rejected.
            if (duration !is Number || duration.toDouble() != 10_000.0) {
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "maxDurationMs must be 10000", null)
            }
            // Requires a session that is in video mode and not yet ended; otherwise the answer is
            // NATIVE_RTC_VIDEO_INACTIVE.
            val current = currentVideoSession() ?: return videoInactiveError()
            val result: Result<Unit> = run {
                val future = try {
                    // submit throws RejectedExecutionException once the session's worker no longer
                    // accepts tasks, and that is reported as an ended session instead of being
                    // thrown to the page.
                    current.workerExecutor.submit(VideoCaptureTask(current, action, captureId))
                } catch (e: RejectedExecutionException) {
                    return@run Result.failure(IllegalStateException("Native RTC call session has ended", e))
                }
                try {
                    // Waits at most 2000 ms. A timeout, an interruption or an exception from the
                    // task all land in the catch below and are reported as a send failure.
                    val outcome = future.get(2000L, TimeUnit.MILLISECONDS) as Outcome
                    // If Outcome.exceptionOf finds an exception in the outcome's value, that
                    // exception fails the result and its message is sent to the page; otherwise
                    // the call succeeds.
                    Outcome.exceptionOf(outcome.value)?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(IllegalStateException("Visual observation control send failed", e))
                }
            }
            if (result.isSuccess) {
                JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
            } else {
                // Every failure uses the code RTC_VISUAL_OBSERVATION_SEND_FAILED; only the message
                // differs, and a missing message falls back to this text.
                val message = result.exceptionOrNull()?.message ?: "Visual observation control send failed"
                JSONObject().put("ok", false).put("error", JSONObject()
                    .put("code", "RTC_VISUAL_OBSERVATION_SEND_FAILED")
                    .put("message", message)).toString()
            }
        }
        "setNativeRtcMicMuted" -> {
            // Only a real JSON boolean is accepted; the string "true" or the number 1 is rejected
            // as INVALID_PARAMS.
            val muted = params.opt("muted") as? Boolean
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "muted must be a boolean", null)
            val current = session ?: return JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", "NATIVE_RTC_NOT_ACTIVE").put("message", "Native RTC call is not active")).toString()
            val result: Result<Unit> = run {
                val future = try {
                    // The mute change runs on the session's worker thread, and this thread waits
                    // for it below.
                    current.workerExecutor.submit(SetMutedTask(current, 0, muted))
                } catch (e: RejectedExecutionException) {
                    return@run Result.failure(RtcException("NATIVE_RTC_NOT_ACTIVE", "Native RTC call is not active"))
                }
                try {
                    // Whatever get returns becomes the result. A timeout after 2000 ms or any
                    // exception turns into RTC_ENGINE_ERROR with the exception's message.
                    future.get(2000L, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    Result.failure(RtcException("RTC_ENGINE_ERROR", "setMuted failed: ${e.message}"))
                }
            }
            if (result.isSuccess) {
                JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
            } else {
                val error = result.exceptionOrNull()
                // A rejected submit keeps its NATIVE_RTC_NOT_ACTIVE code; any other failure that
                // is not an RtcException is reported as RTC_ENGINE_ERROR.
                val code = (error as? RtcException)?.code ?: "RTC_ENGINE_ERROR"
                val message = error?.message ?: "muteAudioCapture failed"
                JSONObject().put("ok", false).put("error", JSONObject()
                    .put("code", code).put("message", message)).toString()
            }
        }
        "getAudioDiagnostics" -> buildAudioDiagnostics()
        "prepareAudioSession" -> try {
            // Switches to communication mode and requests audio focus, then picks AUTO when an
            // allowed external output is present and SPEAKER otherwise. manualRoute is left
            // untouched, and any exception from the audio calls becomes IO_ERROR.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            enterCallAudioModePublic(audioManager)
            val desired = if (hasExternalOutput()) AudioRoute2.AUTO else AudioRoute2.SPEAKER
            audioRoute = desired
            applyRoute(audioManager, desired)
            JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        } catch (e: Exception) {
            CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, e.message ?: "prepareAudioSession failed", null)
        }
        "setAudioRoute" -> {
            val routeName = params.optString("route", "")
            // The label is matched after trimming and lowercasing, so "Speaker " matches the entry
            // whose label is "speaker"; an empty or unknown name is rejected.
            val route = AudioRoute2.values().firstOrNull { it.label == routeName.trim().lowercase() }
                ?: return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "Unsupported route: $routeName",
                    null,
                )
            try {
                // With a session, routing goes through reconcileRoute and the session's
                // switchRoute. Without one, this bridge drives the AudioManager itself.
                val active = session
                if (active != null) {
                    // AUTO clears the manual override; audioRoute then gets SPEAKER as a
                    // placeholder, and reconcileRoute either leaves routing to an external output
                    // or picks its default. For example, "earpiece" sets manualRoute true and
                    // audioRoute EARPIECE, so the earpiece is the target.
                    manualRoute = route != AudioRoute2.AUTO
                    audioRoute = if (manualRoute) route else AudioRoute2.SPEAKER
                    val reconciled = reconcileRoute(if (manualRoute) "manual_override" else "manual_clear")
                    if (!reconciled) {
                        return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Route unavailable: ${route.label}",
                            null,
                        )
                    }
                    // The answer echoes the requested label, not the reconciled route: a request
                    // for "auto" answers "auto" even when the speaker was chosen.
                    JSONObject().put("route", route.label).let {
                        JSONObject().put("ok", true).put("data", it).toString()
                    }
                } else {
                    // Entering communication mode first means the pre-call state is saved before
                    // this route change touches the speakerphone flag.
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    enterCallAudioModePublic(audioManager)
                    if (!applyRoute(audioManager, route)) {
                        return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Route unavailable: ${route.label}",
                            null,
                        )
                    }
                    // The route state is updated only after applyRoute succeeds, so a failed
                    // request leaves the earlier audioRoute and manualRoute in place.
                    audioRoute = route
                    manualRoute = route != AudioRoute2.AUTO
                    JSONObject().put("route", route.label).let {
                        JSONObject().put("ok", true).put("data", it).toString()
                    }
                }
            } catch (e: Exception) {
                CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, e.message ?: "setAudioRoute failed", null)
            }
        }
        "reportState" -> {
            // While a native session exists, every reported state is acknowledged and has no
            // effect, so page states cannot change routing, wake locks or the foreground service
            // during a native call.
            if (session != null) {
                return JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
            }
            // optString returns "" for a missing state, which takeUnless turns into null and then
            // into the Missing state error.
            val state = params.optString("state").takeUnless(String::isNullOrBlank)
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing state", null)
            val sessionId = params.optString("sessionId", "")
            // sessionId is optional; an empty value skips the check, and any other value must
            // match idPattern.
            if (sessionId.isNotEmpty() && !idPattern.matches(sessionId)) {
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid sessionId", null)
            }
            val callerName = params.optString("callerName", "").takeIf(String::isNotBlank)
            when (state) {
                "dialing" -> {
                    AppSupport.updateActivityFlag(true)
                    callConnected = false
                    // Sampling starts only once; a second dialing report while it runs skips this
                    // block. The peaks and count are reset, and the sampler's executor is posted
                    // first to a new HandlerThread.
                    if (!MemorySampler.sampling) {
                        MemorySampler.sampling = true
                        MemorySampler.appContext = context.applicationContext
                        MemorySampler.peakNativeMb = 0L
                        MemorySampler.peakJavaMb = 0L
                        MemorySampler.samplesCount = 0
                        val thread = HandlerThread("MemorySampler")
                        thread.start()
                        MemorySampler.thread = thread
                        MemorySampler.handler = Handler(thread.looper).also { it.post(MemorySampler.executor) }
                        Log.i("MemorySampler", "Started memory sampling")
                    }
                    // Proximity sensing and its screen-off lock are dropped while dialing; the
                    // connected state sets them up again when no external output is present.
                    unregisterProximitySensor()
                    releaseProximityWakeLock()
                    manualRoute = false
                    // This runs only when no session exists (see the check above), so routeAudio
                    // drives the AudioManager directly.
                    val route = if (hasExternalOutput()) AudioRoute2.AUTO else AudioRoute2.SPEAKER
                    if (!routeAudio(route)) {
                        return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Dialing route unavailable: ${route.label}",
                            null,
                        )
                    }
                    // Registered only after routing succeeds; a route failure returns before this
                    // line, so no device callback is added in that case.
                    registerDeviceCallback()
                    CallUtils.startDialingCall(context, sessionId, callerName, MediaMode.AUDIO, null)
                }
                "connected" -> {
                    AppSupport.updateActivityFlag(true)
                    callConnected = true
                    manualRoute = false
                    // Routing is recomputed on connect, with the same AUTO-or-SPEAKER choice as
                    // dialing, and any manual choice is dropped.
                    val route = if (hasExternalOutput()) AudioRoute2.AUTO else AudioRoute2.SPEAKER
                    if (!routeAudio(route)) {
                        return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Connected route unavailable: ${route.label}",
                            null,
                        )
                    }
                    // Proximity blanking is used only when audio plays on the phone itself; with
                    // an external output the screen stays under normal control.
                    if (!hasExternalOutput()) {
                        registerProximitySensor()
                        acquireProximityWakeLock()
                    }
                    // Any earlier call lock is released before a new one is made, so repeated
                    // connected reports never stack locks. The new lock expires on its own after
                    // 600000 ms.
                    callWakeLock?.let { lock -> if (lock.isHeld) lock.release() }
                    callWakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "isle:call")
                        .apply { acquire(600_000L) }
                    CallUtils.startConnectedCall(context, sessionId, callerName, MediaMode.AUDIO, null)
                }
                "ended" -> {
                    // Asks CallForegroundService to stop through a start intent carrying the stop
                    // action, before the rest of the teardown runs.
                    val intent = Intent(context, CallForegroundService::class.java)
                    intent.action = "com.solmerel.isle.call.STOP"
                    context.startService(intent)
                    AppSupport.updateActivityFlag(false)
                    if (MemorySampler.sampling) {
                        MemorySampler.sampling = false
                        MemorySampler.handler?.removeCallbacks(MemorySampler.executor)
                        MemorySampler.thread?.quitSafely()
                        MemorySampler.thread = null
                        MemorySampler.handler = null
                        Log.i(
                            "MemorySampler",
                            "Stopped memory sampling (samples=${MemorySampler.samplesCount}, " +
                                "peakNative=${MemorySampler.peakNativeMb}MB)",
                        )
                    }
                    // Wake locks are released before the audio restore so that a failure in the
                    // try block below cannot leave them held.
                    callWakeLock?.let { if (it.isHeld) it.release() }
                    callWakeLock = null
                    releaseProximityWakeLock()
                    // Any exception skips the remaining restore steps without a log; the wake
                    // locks have already been released above.
                    try {
                        callConnected = false
                        cancelPendingRunnable()
                        deviceCallback?.let {
                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            audioManager.unregisterAudioDeviceCallback(it)
                            deviceCallback = null
                        }
                        unregisterProximitySensor()
                        releaseProximityWakeLock()
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        stopBluetoothSco(audioManager)
                        val sdk = Build.VERSION.SDK_INT
                        // Focus is abandoned with the same request object enterCallAudioModePublic
                        // made, then forgotten.
                        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                        audioFocusRequest = null
                        // clearCommunicationDevice exists only from Android 12 (S), so older
                        // versions skip it.
                        if (sdk >= Build.VERSION_CODES.S) {
                            audioManager.clearCommunicationDevice()
                        }
                        // Restores the values from the last save, or false and MODE_NORMAL when
                        // none was ever taken; clearing audioStateSaved lets the next call save
                        // afresh.
                        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
                        audioManager.mode = savedAudioMode
                        audioRoute = AudioRoute2.SPEAKER
                        audioStateSaved = false
                    } catch (e: Exception) {
                        // Restoring the audio state is best effort.
                    }
                }
                else -> return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "Unknown state: $state",
                    null,
                )
            }
            // Reached only by dialing, connected or ended; every other state has already returned
            // an error.
            JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        }
        "configureNativeRtcVisemeV1" -> configureViseme(params)
        "setNativeRtcVideoPreviewFrame" -> {
            // Requires an active video session and an overlay, checked in that order, so the video
            // error takes precedence.
            currentVideoSession() ?: return videoInactiveError()
            val overlay = videoOverlay ?: return JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", "NATIVE_RTC_VIDEO_UNAVAILABLE")
                .put("message", "Native RTC video overlay is not available")).toString()
            // Missing or non-numeric fields become NaN and are passed to VideoPreviewFrame
            // unchanged; its isValid decides whether the frame is accepted.
            val frame = VideoPreviewFrame(
                params.optDouble("x", Double.NaN).toFloat(),
                params.optDouble("y", Double.NaN).toFloat(),
                params.optDouble("width", Double.NaN).toFloat(),
                params.optDouble("height", Double.NaN).toFloat(),
                params.optDouble("viewportWidth", Double.NaN).toFloat(),
                params.optDouble("viewportHeight", Double.NaN).toFloat(),
                params.optDouble("devicePixelRatio", Double.NaN).toFloat(),
            )
            if (!frame.isValid) {
                return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid native RTC video preview frame", null)
            }
            val result: Result<Unit> = if (!frame.isValid) {
                Result.failure(IllegalArgumentException("invalid_native_rtc_video_preview_frame"))
            } else {
                // An exception from runOnMainThread is caught and reported as INVALID_PARAMS with
                // that exception's message.
                runCatching { overlay.runOnMainThread(RtcCallbackTask(overlay, 15, frame)); Unit }
            }
            if (result.isSuccess) {
                JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
            } else {
                val message = result.exceptionOrNull()?.message ?: "Invalid native RTC video preview frame"
                CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, message, null)
            }
        }
        "clearNativeRtcVideoPreviewFrame" -> {
            currentVideoSession() ?: return videoInactiveError()
            val overlay = videoOverlay ?: return JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", "NATIVE_RTC_VIDEO_UNAVAILABLE")
                .put("message", "Native RTC video overlay is not available")).toString()
            // Handed to the overlay's main-thread runner, and the answer is ok without waiting for
            // it to run.
            overlay.runOnMainThread(TextureViewTask(overlay, 0))
            JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        }
        "switchNativeRtcVideoCamera" -> {
            val current = currentVideoSession() ?: return videoInactiveError()
            val result: Result<Unit> = run {
                val future = try {
                    // Runs the camera switch on the session's worker; a rejected submit means the
                    // session has stopped, and it is reported as inactive video.
                    current.workerExecutor.submit(SwitchCameraTask(0, current))
                } catch (e: RejectedExecutionException) {
                    return@run Result.failure(RtcException("NATIVE_RTC_VIDEO_INACTIVE", "Native RTC video is not active"))
                }
                try {
                    // A timeout after 2000 ms or any exception becomes RTC_VIDEO_CAPTURE_FAILED
                    // with the cause's message.
                    future.get(2000L, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    Result.failure(RtcException("RTC_VIDEO_CAPTURE_FAILED", "switchCamera failed: ${e.message}"))
                }
            }
            if (result.isSuccess) {
                JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
            } else {
                val error = result.exceptionOrNull()
                val code = (error as? RtcException)?.code ?: "RTC_VIDEO_CAPTURE_FAILED"
                val message = error?.message ?: "switchCamera failed"
                JSONObject().put("ok", false).put("error", JSONObject()
                    .put("code", code).put("message", message)).toString()
            }
        }
        "startNativeRtcCall" -> {
            // sessionId, token and direction are required; a blank value is treated the same as a
            // missing one.
            val sessionId = params.optString("sessionId").takeUnless(String::isNullOrBlank)
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing sessionId", null)
            val token = params.optString("token").takeUnless(String::isNullOrBlank)
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing token", null)
            val direction = params.optString("direction").takeUnless(String::isNullOrBlank)
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing direction", null)
            // The isNull check matters because optString turns a JSON null into the text "null";
            // with it, an explicit null becomes Kotlin null instead of that string.
            val inviteId = if (params.isNull("inviteId")) null else params.optString("inviteId").takeUnless(String::isNullOrBlank)
            val callerName = if (params.isNull("callerName")) null else params.optString("callerName").takeUnless(String::isNullOrBlank)
            // mediaMode defaults to "audio" when absent; a value fromWireValue does not know is
            // rejected.
            val mediaModeName = params.optString("mediaMode", "audio")
            val mediaMode = MediaMode.fromWireValue(mediaModeName)
                ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Unsupported mediaMode: $mediaModeName", null)
            // opt returns Kotlin null only when the key is absent, which maps to STANDARD. An
            // explicit JSON null is JSONObject.NULL, so it falls into the else branch and is
            // rejected, as are non-strings and strings findPackageEntry cannot resolve.
            val callExperience = when (val rawCallExperience = params.opt("callExperience")) {
                null -> CallExperience.STANDARD
                is String -> AppSupport.findPackageEntry(rawCallExperience)
                    ?: return CrashUtils.buildErrorResponse(
                        ErrorCode.INVALID_PARAMS,
                        "callExperience must be standard or s2s_fast",
                        null,
                    )
                else -> return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "callExperience must be standard or s2s_fast",
                    null,
                )
            }
            // An absent key means no voice. As with callExperience, an explicit JSON null, a
            // non-string or an unknown name is rejected.
            val s2sVoice = when (val rawS2sVoice = params.opt("s2sVoice")) {
                null -> null
                is String -> AppSupport.findEntryByName(rawS2sVoice)
                    ?: return CrashUtils.buildErrorResponse(
                        ErrorCode.INVALID_PARAMS,
                        "s2sVoice is unsupported",
                        null,
                    )
                else -> return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "s2sVoice is unsupported",
                    null,
                )
            }
            // The mode, experience and voice are checked together by
            // CrashUtils.canUseCallExperience after each has been checked on its own.
            if (!CrashUtils.canUseCallExperience(mediaMode, callExperience, s2sVoice)) {
                return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "Invalid callExperience and s2sVoice combination",
                    null,
                )
            }
            // S2S_FAST requires direction to be exactly "user_initiated"; any other direction is
            // rejected before any permission is requested.
            if (callExperience == CallExperience.S2S_FAST && direction != "user_initiated") {
                return CrashUtils.buildErrorResponse(
                    ErrorCode.INVALID_PARAMS,
                    "s2s_fast only supports user_initiated calls",
                    null,
                )
            }
            // The page gets pending true and this id at once; the same id travels in RtcStartTask,
            // so a later result can be matched to this request.
            val requestId = UUID.randomUUID().toString()
            try {
                permissionRequester(mediaMode, RtcStartTask(
                    this, requestId, sessionId, token, direction, inviteId, callerName,
                    mediaMode, callExperience, s2sVoice,
                ))
            } catch (e: Exception) {
                return CrashUtils.buildErrorResponse(
                    ErrorCode.IO_ERROR,
                    e.message ?: "RTC permission request failed",
                    null,
                )
            }
            JSONObject().put("ok", true).put("data", JSONObject().put("pending", true).put("requestId", requestId)).toString()
        }
        "endNativeRtcCall" -> {
            // Always answers ok, even when no session was active, because endNativeCall runs the
            // teardown in either case.
            endNativeCall("user_hangup")
            JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        }
        else -> CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown method: $method", null)
        }
    }

    // ---- Internals ----
    private fun currentVideoSession(): RtcCallSession? =
        session?.takeIf { it.mediaMode == MediaMode.VIDEO && !it.ended }

    // ---- Native -> JS call lifecycle events ----
    fun dispatchCallEvent(event: Analytics, callSession: RtcCallSession) {
        // Converts each event type into a JSON object with a type field. Marker.pending and
        // Marker.connected are matched by equality rather than by type, and any other event
        // throws. Viseme frames are merged, reset and error events are queued in order, and all
        // other events are run at once.
        val payload = when (event) {
            is Connected -> JSONObject().put("type", "hello").put("live2d_enabled", event.live2dEnabled)
            is TurnEmotion2 -> JSONObject().put("type", "turn_emotion")
                .put("turn_id", event.payload.turnId).put("emotion", event.payload.emotion).apply {
                    // visual_emotion is added only when the payload has one, so the page must
                    // accept its absence.
                    event.payload.visualEmotion?.let { put("visual_emotion", it.value) }
                }
            is StateChangeEvent -> JSONObject().put("type", "state").put("state", event.state)
            Marker.pending -> JSONObject().put("type", "tts_start")
            Marker.connected -> JSONObject().put("type", "tts_stop")
            is Transcript -> JSONObject().put("type", "transcript")
                .put("text", event.text).put("is_final", event.isFinal)
            is Amplitude -> JSONObject().put("type", "amplitude").put("value", event.value)
            is VisemeFrame -> JSONObject().put("type", "viseme_v1")
                .put("sequence", event.frame.sequence).put("silence", event.frame.silence)
                .put("a", event.frame.vowelA).put("i", event.frame.vowelI)
                .put("u", event.frame.vowelU).put("e", event.frame.vowelE)
                .put("o", event.frame.vowelO)
            is VisemeReset -> JSONObject().put("type", "viseme_reset").put("reason", event.reason.value)
            is VisemeError -> JSONObject().put("type", "viseme_error")
                .put("code", event.code).put("message", event.message)
            is Ended -> JSONObject().put("type", "ended").put("reason", event.reason)
            is ErrorEvent -> JSONObject().put("type", "error").put("code", event.code)
                .put("message", event.message).put("recoverable", event.recoverable)
            is BargeInTrigger -> JSONObject().put("type", "barge_in_triggered").apply {
                // reason is added only when present.
                event.reason?.let { put("reason", it) }
            }
            is CaptureDiag -> JSONObject().put("type", "capture_diag").put("data", event.data)
            else -> throw NoWhenBranchMatchedException()
        }
        // Only the newest frame waits in the pending slot; a frame not yet run is overwritten by
        // the next one. This script evaluates to true only when the page has defined
        // window.__nativeCallEvent as a function.
        if (event is VisemeFrame) {
            // Only the newest viseme frame is kept pending; older ones are replaced.
            val script = "(function(){if(typeof window.__nativeCallEvent==='function'){window.__nativeCallEvent(" +
                payload + ");return true;}return false;})();"
            scriptQueue.pending = Evaluation(script, CallMonitorTask(callSession, 0))
            scriptQueue.runNext()
        } else if (event is VisemeReset || event is VisemeError) {
            scriptQueue.pending = null
            val script = "window.__nativeCallEvent && window.__nativeCallEvent($payload);"
            scriptQueue.queue.addLast(Evaluation(script, null))
            scriptQueue.runNext()
        } else {
            val script = "window.__nativeCallEvent && window.__nativeCallEvent($payload);"
            // Other events bypass scriptQueue and are run directly on the same executor.
            scriptExecutor(script, ActionRunner.MODE_ZERO)
        }
    }

    // ---- Route selection ----
    private fun applyRoute(audioManager: AudioManager, route: AudioRoute2): Boolean {
        // Returns false only for EARPIECE on Android 12 and later when no earpiece device can be
        // set; the SPEAKER branch ignores the result of setting the device. On older versions it
        // only stops SCO and, for AUTO, tries to start it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (route) {
                AudioRoute2.SPEAKER -> {
                    stopBluetoothSco(audioManager)
                    setCommunicationDeviceByType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                }
                AudioRoute2.EARPIECE -> {
                    stopBluetoothSco(audioManager)
                    if (!setCommunicationDeviceByType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                        return false
                    }
                }
                AudioRoute2.AUTO -> {
                    // Picks the first available communication device whose type
                    // CallTypeHelper.isTypeAllowed accepts, the same rule hasExternalOutput uses.
                    val device = audioManager.availableCommunicationDevices.firstOrNull {
                        CallTypeHelper.isTypeAllowed(it.type)
                    }
                    if (device != null) {
                        Log.i("BridgeCall", "setCommunicationDevice: ${deviceTypeName(device.type)} (${device.productName})")
                        ApiCompat.applyCommunicationDevice(audioManager, device)
                    } else {
                        // When no allowed device is offered but an output of one of the listed
                        // type codes is present, SCO is started as a fallback. Otherwise any
                        // communication device choice is cleared.
                        val hasBtOutput = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                            it.type == 7 || it.type == 8 ||
                                ((it.type == 26 || it.type == 27) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        }
                        if (hasBtOutput) {
                            Log.w("BridgeCall", "BT output detected but absent from availableCommunicationDevices, SCO fallback")
                            startScoIfAvailable(audioManager)
                        } else {
                            audioManager.clearCommunicationDevice()
                        }
                    }
                }
            }
        } else {
            stopBluetoothSco(audioManager)
            if (route == AudioRoute2.AUTO) {
                startScoIfAvailable(audioManager)
            }
        }
        // The speakerphone flag is set after device selection for every route: on for SPEAKER and
        // off for both EARPIECE and AUTO.
        when (route) {
            AudioRoute2.SPEAKER -> audioManager.isSpeakerphoneOn = true
            AudioRoute2.EARPIECE -> audioManager.isSpeakerphoneOn = false
            AudioRoute2.AUTO -> audioManager.isSpeakerphoneOn = false
        }
        return true
    }

    /**
     * Does nothing unless this bridge started SCO. finally clears the flag even when stopping
     * throws, so the next start is not blocked.
     */
    @Suppress("DEPRECATION")
    private fun stopBluetoothSco(audioManager: AudioManager) {
        if (!scoStarted) return
        try {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        } catch (e: Exception) {
        } finally {
            scoStarted = false
        }
    }

    /**
     * With a session, the route label goes to switchRoute. Without one, communication mode is
     * entered and applyRoute drives the AudioManager. In both cases audioRoute changes only when
     * the switch reports success.
     */
    fun routeAudio(route: AudioRoute2): Boolean {
        val activeSession = session
        if (activeSession != null) {
            val ok = activeSession.switchRoute(route.label)
            if (ok) {
                audioRoute = route
            }
            return ok
        }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        enterCallAudioModePublic(audioManager)
        val ok = applyRoute(audioManager, route)
        if (ok) {
            audioRoute = route
        }
        return ok
    }

    /**
     * Posts an end task to the WebView and queues a task with the reason on the session's
     * executor, but does not wait for either. The session is then cleared and resetCallState runs,
     * also when no session was active.
     */
    fun endNativeCall(reason: String) {
        val active = session
        if (active != null) {
            webView.post(EndCallTask(this, active, 0))
            active.runOnExecutor(RtcCallbackTask(active, 11, reason))
        }
        session = null
        resetCallState()
    }

    /**
     * Returns null on success or an error message. Unlike the dialing state, this routes through
     * reconcileRoute, which returns false when session is null. With no session and no external
     * output, the result is the unavailable message and no device callback is registered.
     */
    fun startDialingSession(): String? {
        AppSupport.updateActivityFlag(true)
        callConnected = false
        if (!MemorySampler.sampling) {
            MemorySampler.sampling = true
            MemorySampler.appContext = context.applicationContext
            MemorySampler.peakNativeMb = 0L
            MemorySampler.peakJavaMb = 0L
            MemorySampler.samplesCount = 0
            val thread = HandlerThread("MemorySampler")
            thread.start()
            MemorySampler.thread = thread
            MemorySampler.handler = Handler(thread.looper).also { it.post(MemorySampler.executor) }
            Log.i("MemorySampler", "Started memory sampling")
        }
        cancelPendingRunnable()
        unregisterProximitySensor()
        releaseProximityWakeLock()
        manualRoute = false
        // audioRoute starts as SPEAKER. With callConnected false, reconcileRoute's default is also
        // SPEAKER, whatever the proximity reading.
        audioRoute = AudioRoute2.SPEAKER
        if (!hasExternalOutput()) {
            registerProximitySensor()
            if (!reconcileRoute("dialing")) {
                return "Dialing route unavailable: ${audioRoute.label}"
            }
        }
        registerDeviceCallback()
        return null
    }

    // ---- Proximity ----
    fun cancelPendingRunnable() {
        // Safe to call when nothing is pending, and every teardown path calls it.
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
    }

    /**
     * The lock is created once and reused. If the screen-off level is unsupported, no lock is made
     * and this is only logged. Acquiring happens only when the lock is not held, with a 600000 ms
     * timeout.
     */
    fun acquireProximityWakeLock() {
        if (proximityWakeLock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                Log.i("BridgeCall", "Proximity screen-off wake lock not supported")
                return
            }
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "isle:call_proximity")
                .apply { setReferenceCounted(false) }
        }
        proximityWakeLock?.let { if (!it.isHeld) it.acquire(600_000L) }
    }

    /**
     * The lock is dropped after release, so the next acquire creates a fresh one.
     */
    fun releaseProximityWakeLock() {
        proximityWakeLock?.let { if (it.isHeld) it.release() }
        proximityWakeLock = null
    }

    /**
     * Saves the pre-call speakerphone flag and mode only once per call, then sets
     * MODE_IN_COMMUNICATION. Each call builds a new transient focus request for voice
     * communication speech and keeps it in audioFocusRequest.
     */
    fun enterCallAudioModePublic(audioManager: AudioManager) {
        if (!audioStateSaved) {
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
            savedAudioMode = audioManager.mode
            audioStateSaved = true
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).run {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            build()
        }
        audioFocusRequest = focusReq
        audioManager.requestAudioFocus(focusReq)
    }

    // ---- Viseme configuration ----
    private fun configureViseme(params: JSONObject): String {
        // enabled must be a JSON boolean and a session must exist. Disabling waits on the worker
        // without a time limit, and its failure is rethrown from handleBridgeMethod rather than
        // returned as JSON.
        val enabled = params.opt("enabled") as? Boolean
            ?: return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Missing enabled", null)
        val current = session ?: return JSONObject().put("ok", false).put("error", JSONObject()
            .put("code", "NATIVE_RTC_NOT_ACTIVE").put("message", "Native RTC call is not active")).toString()
        if (!enabled) {
            val future = current.workerExecutor.submit(androidx.activity.p_2(current, 12, RemoteStreamStatus.DISABLED))
            try {
                future.get()
            } catch (e: Exception) {
                throw IllegalStateException("disableNativeViseme failed: ${e.message}", e)
            }
            return JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        }
        // Device support is checked only when enabling, so disabling always reaches the session.
        if (!visemeSupport()) {
            return JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", "NATIVE_VISEME_UNAVAILABLE")
                .put("message", "Native viseme is unavailable on this device")).toString()
        }
        // A profile parse error keeps its own code and message in the answer.
        val profile = try {
            NativeBridge.parseVisemeProfile(params.opt("profile"))
        } catch (err: CallFailureException) {
            return JSONObject().put("ok", false).put("error", JSONObject()
                .put("code", err.code).put("message", err.message)).toString()
        }
        // Configuration runs on the worker with no wait limit. A null error means success; any
        // exception becomes MOTION_SYNC_INIT_FAILED.
        val future = current.workerExecutor.submit(CallStateTask(current, 0, profile))
        val error = try {
            future.get() as NativeRtcCallSessionError?
        } catch (e: Exception) {
            NativeRtcCallSessionError("MOTION_SYNC_INIT_FAILED", "Native viseme configuration failed: ${e.message}")
        }
        if (error == null) {
            return JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        }
        return JSONObject().put("ok", false).put("error", JSONObject()
            .put("code", error.code).put("message", error.message)).toString()
    }

    /**
     * Returns early while a callback is registered. The null handler makes the AudioManager
     * deliver callbacks on the main looper.
     */
    fun registerDeviceCallback() {
        if (deviceCallback != null) return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val callback = AudioDeviceMonitor(this)
        audioManager.registerAudioDeviceCallback(callback, null)
        deviceCallback = callback
    }

    /**
     * Stops sampling, releases the call wake lock, removes the device callback and drops proximity
     * sensing, then sets audioRoute to SPEAKER. The audio mode, focus and SCO state are restored
     * only by the ended state.
     */
    fun resetCallState() {
        AppSupport.updateActivityFlag(false)
        callConnected = false
        manualRoute = false
        cancelPendingRunnable()
        if (MemorySampler.sampling) {
            MemorySampler.sampling = false
            MemorySampler.handler?.removeCallbacks(MemorySampler.executor)
            MemorySampler.thread?.quitSafely()
            MemorySampler.thread = null
            MemorySampler.handler = null
            Log.i(
                "MemorySampler",
                "Stopped memory sampling (samples=${MemorySampler.samplesCount}, " +
                    "peakNative=${MemorySampler.peakNativeMb}MB)",
            )
        }
        callWakeLock?.let { if (it.isHeld) it.release() }
        callWakeLock = null
        deviceCallback?.let {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.unregisterAudioDeviceCallback(it)
            deviceCallback = null
        }
        unregisterProximitySensor()
        releaseProximityWakeLock()
        audioRoute = AudioRoute2.SPEAKER
    }

    // ---- Audio diagnostics ----
    private fun buildAudioDiagnostics(): String = try {
        // The output sample rate property is a string: missing or non-numeric values report 0.
        // isCallActive is read from MainActivity.keepWebViewRunning, and any exception becomes
        // IO_ERROR.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 0
        val inputRoute = deviceListJson(audioManager, AudioManager.GET_DEVICES_INPUTS)
        val outputRoute = deviceListJson(audioManager, AudioManager.GET_DEVICES_OUTPUTS)
        val micPermission = if (androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.RECORD_AUDIO,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) "authorized" else "denied"

        val data = JSONObject()
            .put("category", "android_audio_manager")
            .put("deviceModel", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("mode", audioManager.mode)
            .put("sampleRate", sampleRate)
            .put("inputRoute", inputRoute)
            .put("outputRoute", outputRoute)
            .put("inputAvailable", inputRoute.length() > 0)
            .put("proximityState", proximityState ?: false)
            .put("proximityEnabled", proximityEnabled)
            .put("isCallActive", MainActivity.keepWebViewRunning)
            .put("skipRouteReconfigure", false)
            .put("micPermission", micPermission)
            .put("preferredRoute", audioRoute.label)
            .put("speakerOn", audioManager.isSpeakerphoneOn)
        // The current and available communication devices are added only on Android 12 and later,
        // where those AudioManager calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val current = audioManager.communicationDevice
            data.put("communicationDevice", current?.let {
                JSONObject().put("type", deviceTypeName(it.type))
                    .put("name", it.productName?.toString() ?: "")
            } ?: JSONObject.NULL)
            val available = JSONArray()
            audioManager.availableCommunicationDevices.forEach {
                available.put(JSONObject().put("type", deviceTypeName(it.type))
                    .put("name", it.productName?.toString() ?: ""))
            }
            data.put("availableCommunicationDevices", available)
        }
        JSONObject().put("ok", true).put("data", data).toString()
    } catch (e: Exception) {
        CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, e.message ?: "getAudioDiagnostics failed", null)
    }

    /**
     * True when any output device type passes CallTypeHelper.isTypeAllowed. Dialing, connected and
     * prepareAudioSession use this to choose between AUTO and SPEAKER.
     */
    fun hasExternalOutput(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            CallTypeHelper.isTypeAllowed(it.type)
        }
    }

    /**
     * Returns false without a session. With an external output and no manual choice, it returns
     * true without switching. Otherwise the default is EARPIECE only when connected with proximity
     * exactly true. For example, connected, near, not manual and no external output gives
     * EARPIECE, while a manual AUTO also falls back to that default.
     */
    fun reconcileRoute(reason: String): Boolean {
        val current = session ?: return false
        val external = hasExternalOutput()
        if (external && !manualRoute) {
            Log.d("BridgeCall", "Native RTC route reconcile reason=$reason skipped=external_output")
            return true
        }
        val defaultRoute = if (callConnected && proximityState == true) AudioRoute2.EARPIECE else AudioRoute2.SPEAKER
        val targetRoute = if (!manualRoute) defaultRoute else audioRoute.takeIf { it != AudioRoute2.AUTO } ?: defaultRoute
        val ok = current.switchRoute(targetRoute.label)
        if (ok) audioRoute = targetRoute
        val message = "Native RTC route reconcile reason=$reason target=${targetRoute.label} " +
            "manual=$manualRoute proximity=$proximityState connected=$callConnected external=$external ok=$ok"
        if (ok) Log.d("BridgeCall", message) else Log.w("BridgeCall", message)
        return ok
    }

    /**
     * Does nothing when SCO is already started. SCO starts only if the platform reports it usable
     * off-call; a failure is logged and leaves the flag false.
     */
    @Suppress("DEPRECATION")
    private fun startScoIfAvailable(audioManager: AudioManager) {
        if (scoStarted) return
        try {
            if (audioManager.isBluetoothScoAvailableOffCall) {
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
                scoStarted = true
            }
        } catch (e: Exception) {
            Log.w("BridgeCall", "startBluetoothSco failed", e)
            scoStarted = false
        }
    }

    /**
     * Returns early when already registered. Without a sensor service or proximity sensor it
     * returns quietly, leaving proximityEnabled as it was. On success the reading is reset to null
     * until the first event.
     */
    fun registerProximitySensor() {
        if (proximityListener != null) return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        val listener = ProximitySensorListener(sensor, this)
        val registered = sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        if (registered) {
            proximityListener = listener
            proximityEnabled = true
            proximityState = null
        }
    }

    /**
     * Cancels the pending runnable first and always clears proximityEnabled and proximityState,
     * even when nothing was registered.
     */
    fun unregisterProximitySensor() {
        cancelPendingRunnable()
        val l = proximityListener
        if (l == null) {
            proximityEnabled = false
            proximityState = null
            return
        }
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(l)
        proximityListener = null
        proximityEnabled = false
        proximityState = null
    }

    companion object {
        /**
         * One or more word characters (letters, digits, underscore) or hyphens; reportState
         * applies it only to a non-empty sessionId.
         */
        @JvmField
        val idPattern = Regex("^[\\w-]+$")
        /**
         * Six labels: silence first, then the five vowels in the order a viseme_v1 event writes
         * them.
         */
        @JvmField
        val visemeNames = listOf("Silence", "A", "I", "U", "E", "O")
        /**
         * Used only by sendNativeRtcVisualObservationV1 to check captureId.
         */
        val captureIdPattern = Regex("^[A-Za-z0-9_-]{1,64}$")
        @JvmField
        val rtcEventNames = setOf(
            "rtc_hello_received", "rtc_join_success", "rtc_client_ready",
            "rtc_answered", "rtc_answer_timeout", "rtc_remote_first_audio",
            "rtc_session_end", "rtc_leave", "rtc_error",
            "rtc_video_encoder", "rtc_video_capture", "rtc_video_publish",
            "rtc_video_first_frame", "rtc_video_uplink_stats", "rtc_video_camera_switch",
            "rtc_video_preview_ready", "rtc_video_preview_hidden",
        )

        /**
         * Returns false below Android 12 or when no available communication device has the given
         * type; otherwise it returns setCommunicationDevice's result.
         */
        @Suppress("NewApi")
        private fun setCommunicationDeviceByType(audioManager: AudioManager, type: Int): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
            val device = audioManager.availableCommunicationDevices.firstOrNull { it.type == type } ?: return false
            return audioManager.setCommunicationDevice(device)
        }

        /**
         * Unlisted types are reported as "type_" plus the numeric code, so a new device type still
         * appears in the diagnostics.
         */
        private fun deviceTypeName(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "builtin_speaker"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "builtin_earpiece"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired_headphones"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_headset"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "usb_device"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth_a2dp"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble_headset"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "ble_speaker"
            else -> "type_$type"
        }

        /**
         * Each device becomes a type name plus its product name, or "" when the product name is
         * null.
         */
        private fun deviceListJson(audioManager: AudioManager, flags: Int): JSONArray =
            JSONArray().apply {
                audioManager.getDevices(flags).forEach {
                    put(JSONObject().put("type", deviceTypeName(it.type))
                        .put("name", it.productName?.toString() ?: ""))
                }
            }

        /**
         * Shared answer for every video method when currentVideoSession finds no live video
         * session or the worker rejects a task.
         */
        private fun videoInactiveError(): String = JSONObject().put("ok", false).put("error", JSONObject()
            .put("code", "NATIVE_RTC_VIDEO_INACTIVE")
            .put("message", "Native RTC video is not active")).toString()
    }
}
