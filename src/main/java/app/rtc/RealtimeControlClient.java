/*
 * Runs the client side of a JSON-over-WebSocket control channel for an RTC call. buildWebSocketUrl
 * and buildAuthMessage produce the endpoint and the auth frame, sendControl and sendAndReport push
 * frames out, and handleControlMessage parses each incoming text frame, validates it and forwards
 * a typed event to the listener. A malformed or rejected frame, or a failed send through
 * sendAndReport, ends the session through failSession, which reports at most one
 * NativeRtcControlError. The hello frame is checked against mediaMode, callExperience and
 * s2sVoice, so these must hold the requested modes before it arrives.
 */
package app.rtc;

import android.net.Uri;


import okhttp3.OkHttpClient;
import okhttp3.WebSocket;




import app.call.CallUtils;
import com.ralnevan.lite.AppSupport;

import kotlin.Unit;

import app.crash3.CrashUtils;


import kotlin.text.StringsKt;

import app.webview2.NamedThreadFactory;
import app.webview2.RtcCallbackTask;


import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeControlClient {
    /**
     * Single worker thread; closeSession and failSession both call shutdownNow on it, so it cannot
     * run work after the session ends.
     */
    public final ScheduledExecutorService executor;
    public final long connectTimeoutMs;
    public final OkHttpClient socketConfig;
    /**
     * Guards closed, socket, pendingFuture and the executor shutdown inside closeSession and
     * failSession.
     */
    public final Object lock;
    public WebSocket socket;
    /**
     * Set by either close path; once true, failSession returns at once, so the listener hears at
     * most one control error.
     */
    public boolean closed;
    /**
     * Set true only after a hello frame passes every check in handleControlMessage.
     */
    public boolean helloReceived;
    /**
     * Cleared by cancelPendingTimeout, which hello handling and both close paths call.
     */
    public ScheduledFuture pendingFuture;
    /**
     * Volatile so other threads see the latest sink; each reader copies it into a local before the
     * null check, so a concurrent change cannot slip in between check and use.
     */
    public volatile RtcCallSession listener;
    /**
     * Requested modes; a hello must report these same values, compared by reference, and AUDIO and
     * STANDARD are the defaults.
     */
    public MediaMode mediaMode;
    public CallExperience callExperience;
    /**
     * Null means no speech-to-speech voice: the hello must then omit s2s_voice or send JSON null,
     * and buildAuthMessage sends none.
     */
    public CallSettings s2sVoice;

    public RealtimeControlClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Pings every 25 seconds keep the socket alive.
        builder.pingInterval(25L, unit);
        OkHttpClient config = builder.build();
        this.socketConfig = config;
        this.connectTimeoutMs = 12000L;
        this.lock = new Object();
        this.mediaMode = MediaMode.AUDIO;
        this.callExperience = CallExperience.STANDARD;
        // A single-threaded scheduler runs its tasks one at a time in submission order.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));
        this.executor = service;
    }

    /**
     * Normal shutdown with status 1000; unlike failSession it does not notify the listener. A
     * second call finds socket and pendingFuture already null.
     */
    public final void closeSession() {
        synchronized (this.lock) {
            this.closed = true;
            this.cancelPendingTimeout();
            WebSocket current = this.socket;
            if (current != null) {
                current.close(1000, null);
            }

            this.socket = null;
            // shutdownNow interrupts a running task and drops queued ones.
            this.executor.shutdownNow();
        }
    }

    /**
     * The closed check makes this idempotent: only the first failure, and only if closeSession has
     * not already run, reaches the listener.
     */
    public final void failSession(NativeRtcControlError error) {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            } else {
                this.closed = true;
                this.cancelPendingTimeout();
            }

            WebSocket current = this.socket;
            if (current != null) {
                // Unlike closeSession, the socket is cancelled instead of closed with code 1000.
                current.cancel();
            }

            this.socket = null;
            this.executor.shutdownNow();
        }
        // The listener is notified after the lock is released, so the hand-off never happens while
        // lock is held.
        RtcCallSession sink = this.listener;
        if (sink != null) {
            // Errors use 14 here and ordinary events use 13 in dispatchEvent; both are handed to
            // the listener's runOnExecutor rather than run on this thread.
            sink.runOnExecutor(new RtcCallbackTask(sink, 14, error));
        }
    }

    /**
     * The event is dropped when no listener is set.
     */
    public final void dispatchEvent(ActionRef event) {
        RtcCallSession sink = this.listener;
        if (sink != null) {
            sink.runOnExecutor(new RtcCallbackTask(sink, 13, event));
        }
    }

    /**
     * Not synchronized itself: the close paths call it while holding lock, and hello handling
     * calls it from the message path.
     */
    public final void cancelPendingTimeout() {
        ScheduledFuture future = this.pendingFuture;
        if (future != null) {
            // cancel(false) lets an already running task finish instead of interrupting it;
            // clearing the field afterwards makes further calls do nothing.
            future.cancel(false);
        }

        this.pendingFuture = null;
    }

    /**
     * Handles one incoming text frame. Unparseable JSON ends the session, while a missing or
     * unknown type is ignored. Each known type either dispatches a typed event or calls
     * failSession. The labeled parse blocks leave their result null on any break, so the single
     * null check after each block rejects the frame.
     */
    public static final void handleControlMessage(RealtimeControlClient client, String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (JSONException e) {
            String message = "Malformed control JSON: " + e.getMessage();
            client.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", message));
            return;
        }

        // optString yields an empty string for a missing key, which matches no case and falls to
        // default.
        String type = frame.optString("type");
        if (type == null) {
            return;
        }

        switch (type) {
            case "barge_in_triggered": {
                String reason = frame.optString("reason");
                // A blank or missing reason is passed on as null, not as an empty string.
                String nonBlankReason = !StringsKt.isBlank(reason) ? reason : null;
                client.dispatchEvent(new BargeInTriggeredEvent(nonBlankReason));
                return;
            }

            case "answered": {
                String callId = frame.optString("call_id");
                String connectedAt = frame.optString("connected_at");
                // Read as a raw Object so its JSON type can be checked: only Integer or Long is
                // accepted, and a value such as 1.5 or "300" breaks out and rejects the frame.
                Object pickupDelay = frame.opt("pickup_delay_ms");
                CallAnswered answered = null;
                parse: {
                    long delayMs;
                    if (pickupDelay instanceof Integer) {
                        delayMs = ((Number) pickupDelay).intValue();
                    } else {
                        if (!(pickupDelay instanceof Long)) {
                            break parse;
                        }

                        delayMs = ((Number) pickupDelay).longValue();
                    }

                    // Needs a non-blank call_id, a non-blank connected_at and a non-negative
                    // delay; e.g. pickup_delay_ms -5 leaves answered null and fails the session
                    // with RTC_ANSWERED_INVALID.
                    if (!StringsKt.isBlank(callId)) {
                        if (!StringsKt.isBlank(connectedAt) && delayMs >= 0L) {
                            answered = new CallAnswered(callId, connectedAt, delayMs);
                        }
                    }
                }

                if (answered == null) {
                    client.failSession(new NativeRtcControlError("RTC_ANSWERED_INVALID", "Invalid answered payload"));
                    return;
                }

                client.dispatchEvent(answered);
                return;
            }

            case "call_end": {
                String reason = frame.optString("reason");
                if (StringsKt.isBlank(reason)) {
                    reason = null;
                }

                // A blank or absent reason is sent on as "unknown".
                client.dispatchEvent(new CallEndEvent(reason != null ? reason : "unknown"));
                return;
            }

            case "rtc.token.update": {
                String callId = frame.optString("call_id");
                String token = frame.optString("token");
                String expiresAt = frame.optString("expires_at");
                // All three fields must be non-blank; any blank one fails the whole session rather
                // than dropping the update.
                if (!StringsKt.isBlank(callId)) {
                    if (!StringsKt.isBlank(token)) {
                        if (!StringsKt.isBlank(expiresAt)) {
                            client.dispatchEvent(new TokenUpdate(callId, token, expiresAt));
                            return;
                        }
                    }
                }

                client.failSession(new NativeRtcControlError("RTC_TOKEN_UPDATE_INVALID", "Invalid RTC token update"));
                return;
            }

            case "stt": {
                String sttText = frame.optString("text");
                // text is passed through even when empty, and is_final defaults to false when
                // missing.
                boolean isFinal = frame.optBoolean("is_final", false);
                client.dispatchEvent(new SttEvent(sttText, isFinal));
                return;
            }

            case "tts": {
                String state = frame.optString("state");
                // Only exact "start" and "stop" map to the two SentinelState values; any other
                // state becomes a TtsUnknown event and does not end the session.
                if (CrashUtils.equalsNullSafe(state, "start")) {
                    client.dispatchEvent(SentinelState.NONE);
                    return;
                }

                if (CrashUtils.equalsNullSafe(state, "stop")) {
                    client.dispatchEvent(SentinelState.UNSET);
                    return;
                }

                String message = "Unknown tts state: " + frame.optString("state");
                client.dispatchEvent(new TtsUnknown(message));
                return;
            }

            case "error": {
                String code = frame.optString("code");
                if (StringsKt.isBlank(code)) {
                    code = null;
                }

                // Server errors are forwarded as events, not through failSession; a blank code
                // becomes "unknown" and recoverable defaults to false.
                String errorCode = code != null ? code : "unknown";
                String message = frame.optString("message");
                boolean recoverable = frame.optBoolean("recoverable", false);
                client.dispatchEvent(new ErrorEvent2(errorCode, message, recoverable));
                return;
            }

            // hello must carry an rtc object, a known turn_controller_mode, well-formed optional
            // fields and values that agree with this client's requested modes; any mismatch leaves
            // hello null and fails with RTC_HELLO_INVALID.
            case "hello": {
                NativeRtcHelloPayload hello = null;
                JSONObject rtc = frame.optJSONObject("rtc");
                if (rtc != null) {
                    String turnControllerMode = frame.optString("turn_controller_mode");
                    // Linear search for the first RealtimeMode whose value equals
                    // turn_controller_mode exactly; with no match, found ends null and the frame
                    // is rejected.
                    java.util.Iterator modes = java.util.Arrays.asList(RealtimeMode.values()).iterator();
                    Object found;
                    do {
                        if (!modes.hasNext()) {
                            found = null;
                            break;
                        }

                        found = modes.next();
                    } while (!CrashUtils.equalsNullSafe(((RealtimeMode) found).value, turnControllerMode));

                    RealtimeMode realtimeMode = (RealtimeMode) found;
                    parse: {
                        if (realtimeMode != null) {
                            String appId = rtc.optString("app_id");
                            String roomId = rtc.optString("room_id");
                            String userId = rtc.optString("user_id");
                            String token = rtc.optString("token");
                            String expiresAtValue = rtc.optString("expires_at");
                            // A blank expires_at is normalised to null.
                            String expiresAt = !StringsKt.isBlank(expiresAtValue) ? expiresAtValue : null;
                            JSONObject encoder = rtc.optJSONObject("video_encoder");
                            VideoEncoderConfig2 encoderConfig;
                            // An encoder block counts only if width, height, fps and max_kbps are
                            // all positive; e.g. fps 0 or a missing key discards it. A VIDEO
                            // session then fails the check further down, while an AUDIO session
                            // accepts the hello without it.
                            if (encoder != null) {
                                int width = encoder.optInt("width", 0);
                                int height = encoder.optInt("height", 0);
                                int fps = encoder.optInt("fps", 0);
                                int maxKbps = encoder.optInt("max_kbps", 0);
                                encoderConfig = new VideoEncoderConfig2(width, height, fps, maxKbps);
                                if (width <= 0 || height <= 0 || fps <= 0 || maxKbps <= 0) {
                                    encoderConfig = null;
                                }
                            } else {
                                encoderConfig = null;
                            }

                            NativeRtcJoinPayload join = new NativeRtcJoinPayload(appId, roomId, userId, token, expiresAt, encoderConfig);
                            String transport = frame.optString("transport");
                            String callId = frame.optString("call_id");
                            String runtimeMode = frame.optString("runtime_mode");
                            String callKind = frame.optString("call_kind");
                            if (StringsKt.isBlank(callKind)) {
                                callKind = null;
                            }

                            // A blank or missing call_kind defaults to "ai_voice", so a video
                            // hello without call_kind is rejected below.
                            if (callKind == null) {
                                callKind = "ai_voice";
                            }

                            String mediaModeValue = frame.optString("media_mode");
                            String mediaModeName = StringsKt.isBlank(mediaModeValue) ? null : mediaModeValue;
                            // A blank media_mode is passed as null; when findMediaMode returns
                            // null, AUDIO is assumed.
                            MediaMode mediaMode = CallUtils.findMediaMode(mediaModeName);
                            if (mediaMode == null) {
                                mediaMode = MediaMode.AUDIO;
                            }

                            Object experienceValue = frame.opt("call_experience");
                            CallExperience experience;
                            // Absent or JSON null means STANDARD; a non-string value, or a name
                            // findPackageEntry cannot resolve, rejects the frame instead of
                            // defaulting.
                            if (experienceValue == null || CrashUtils.equalsNullSafe(experienceValue, JSONObject.NULL)) {
                                experience = CallExperience.STANDARD;
                            } else {
                                if (!(experienceValue instanceof String)) {
                                    break parse;
                                }

                                experience = AppSupport.Companion.findPackageEntry((String) experienceValue);
                                if (experience == null) {
                                    break parse;
                                }
                            }

                            Object voiceValue = frame.opt("s2s_voice");
                            CallSettings voice;
                            // Absent or JSON null means no voice; any other value must be a string
                            // that findEntryByName resolves.
                            if (voiceValue == null || CrashUtils.equalsNullSafe(voiceValue, JSONObject.NULL)) {
                                voice = null;
                            } else {
                                if (!(voiceValue instanceof String)) {
                                    break parse;
                                }

                                voice = AppSupport.Companion.findEntryByName((String) voiceValue);
                                if (voice == null) {
                                    break parse;
                                }
                            }

                            Object live2dValue = frame.opt("live2d_enabled");
                            Boolean live2dEnabled;
                            // live2d_enabled must be a real JSON boolean; a string such as "true"
                            // or a missing key rejects the frame.
                            if (live2dValue instanceof Boolean) {
                                live2dEnabled = (Boolean) live2dValue;
                            } else {
                                live2dEnabled = null;
                            }

                            if (live2dEnabled != null) {
                                boolean live2d = live2dEnabled;
                                if (!StringsKt.isBlank(transport)) {
                                    if (!StringsKt.isBlank(callId)) {
                                        MediaMode expectedMode = client.mediaMode;
                                        // The server must confirm exactly the modes this client asked for.
                                        if (mediaMode == expectedMode && experience == client.callExperience && voice == client.s2sVoice) {
                                            // Video needs call_kind ai_video and a valid encoder,
                                            // and audio forbids ai_video. E.g. a client in VIDEO
                                            // mode that receives call_kind ai_voice is rejected
                                            // even when media_mode matches.
                                            if ((expectedMode != MediaMode.VIDEO || CrashUtils.equalsNullSafe(callKind, "ai_video"))
                                                    && (client.mediaMode != MediaMode.AUDIO || !CrashUtils.equalsNullSafe(callKind, "ai_video"))
                                                    && (client.mediaMode != MediaMode.VIDEO || encoderConfig != null)) {
                                                // answer_gate is optional and defaults to false.
                                                boolean answerGate = frame.optBoolean("answer_gate", false);
                                                hello = new NativeRtcHelloPayload(transport, callId, runtimeMode, callKind, mediaMode,
                                                        experience, voice, realtimeMode, join, answerGate, live2d);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (hello == null) {
                    client.failSession(new NativeRtcControlError("RTC_HELLO_INVALID", "Invalid hello payload"));
                    return;
                }

                // The flag is set and the pending timeout task cancelled before the listener is
                // told of the hello.
                client.helloReceived = true;
                client.cancelPendingTimeout();
                client.dispatchEvent(new HelloEvent(hello));
                return;
            }

            case "state": {
                // state is forwarded as given, or as an empty string when missing.
                String state = frame.optString("state");
                client.dispatchEvent(new StateEvent(state));
                return;
            }

            case "turn_emotion": {
                // turn_id must be a JSON string; a number such as 7 is rejected rather than
                // converted.
                Object turnIdValue = frame.opt("turn_id");
                String rawTurnId;
                if (turnIdValue instanceof String) {
                    rawTurnId = (String) turnIdValue;
                } else {
                    rawTurnId = null;
                }

                NativeRtcTurnEmotionPayload turnEmotion = null;
                parse: {
                    if (rawTurnId != null) {
                        // Surrounding whitespace is trimmed, and an id that trims to empty rejects
                        // the frame.
                        String turnId = StringsKt.trim((CharSequence) rawTurnId).toString();
                        if (turnId.length() <= 0) {
                            turnId = null;
                        }

                        if (turnId != null) {
                            Object emotionValue = frame.opt("emotion");
                            String emotion;
                            if (emotionValue instanceof String) {
                                emotion = (String) emotionValue;
                            } else {
                                emotion = null;
                            }

                            if (emotion != null) {
                                // A lowercase identifier of 1 to 64 characters: a letter, then up
                                // to 63 letters, digits or underscores. "happy_2" passes; "Happy"
                                // and "2x" fail.
                                Pattern pattern = Pattern.compile("[a-z][a-z0-9_]{0,63}");
                                if (pattern.matcher(emotion).matches()) {
                                    VisualEmotion visualEmotion;
                                    // visual_emotion is optional, but if the key is present it
                                    // must be a string naming a VisualEmotion; JSON null or an
                                    // unknown name rejects the frame instead of counting as
                                    // absent.
                                    if (frame.has("visual_emotion")) {
                                        Object visualValue = frame.opt("visual_emotion");
                                        String visualName;
                                        if (visualValue instanceof String) {
                                            visualName = (String) visualValue;
                                        } else {
                                            visualName = null;
                                        }

                                        if (visualName != null) {
                                            java.util.Iterator emotions = java.util.Arrays.asList(VisualEmotion.values()).iterator();
                                            Object match = null;
                                            while (emotions.hasNext()) {
                                                Object candidate = emotions.next();
                                                if (CrashUtils.equalsNullSafe(((VisualEmotion) candidate).value, visualName)) {
                                                    match = candidate;
                                                    break;
                                                }
                                            }

                                            visualEmotion = (VisualEmotion) match;
                                        } else {
                                            visualEmotion = null;
                                        }

                                        if (visualEmotion == null) {
                                            break parse;
                                        }
                                    } else {
                                        visualEmotion = null;
                                    }

                                    // A resolved visual emotion must carry the same value as
                                    // emotion; e.g. emotion "sad" with visual_emotion "happy" is
                                    // rejected.
                                    if (visualEmotion == null || CrashUtils.equalsNullSafe(visualEmotion.value, emotion)) {
                                        turnEmotion = new NativeRtcTurnEmotionPayload(turnId, emotion, visualEmotion);
                                    }
                                }
                            }
                        }
                    }
                }

                if (turnEmotion == null) {
                    client.failSession(new NativeRtcControlError("RTC_TURN_EMOTION_INVALID", "Invalid turn_emotion payload"));
                    return;
                }

                client.dispatchEvent(new TurnEmotion(turnEmotion));
                return;
            }

            // Video fallback frames are not allowed on this channel.
            case "video_fallback_required":
            case "continue_voice":
            case "voice_continued":
                break;

            default:
                return;
        }

        // Only the three fallback types reach this point, because every other case returns; the
        // type name is appended to the error message.
        String message = "Forbidden RTC video fallback frame: ".concat(type);
        client.failSession(new NativeRtcControlError("RTC_VIDEO_FALLBACK_FORBIDDEN", message));
    }

    /**
     * Turns an http or https base URL into the control-socket URL, keeping only the host and an
     * explicit port and dropping any path or query. Returns null when there is no host or when the
     * scheme is neither http nor https.
     */
    public static String buildWebSocketUrl(String rawUrl, String sessionId) {
        Uri uri;
        try {
            uri = Uri.parse(rawUrl);
        } catch (Exception e) {
            return null;
        }

        String host = uri.getHost();
        if (host != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                // Lowercased with Locale.ROOT, so "HTTPS" also maps to wss whatever the device
                // locale.
                scheme = scheme.toLowerCase(Locale.ROOT);
            } else {
                scheme = null;
            }

            String socketScheme;
            if (CrashUtils.equalsNullSafe(scheme, "https")) {
                socketScheme = "wss";
            } else {
                if (!CrashUtils.equalsNullSafe(scheme, "http")) {
                    return null;
                }

                socketScheme = "ws";
            }

            StringBuilder url = new StringBuilder(socketScheme);
            url.append("://");
            url.append(host);
            String portPart;
            // getPort is -1 when the URL names no port, which leaves the port implicit; e.g. port
            // 8443 adds ":8443" after the host.
            if (uri.getPort() > 0) {
                StringBuilder portBuilder = new StringBuilder(":");
                portBuilder.append(uri.getPort());
                portPart = portBuilder.toString();
            } else {
                portPart = "";
            }

            url.append(portPart);
            url.append("/ws/realtime/rtc-control?session_id=");
            // Uri.encode percent-escapes the session id so reserved characters cannot break the
            // query string.
            url.append(Uri.encode(sessionId));
            return url.toString();
        } else {
            return null;
        }
    }

    /**
     * Builds the auth frame from type auth, transport rtc_premium, the mode fields from
     * clientInfo, a Bearer token, direction, a client descriptor and an optional s2s_voice.
     */
    public final String buildAuthMessage(String mediaToken, String direction, String inviteId, ClientInfo clientInfo) {
        try {
            JSONObject client = new JSONObject().put("platform", clientInfo.platform).put("app_version", clientInfo.appVersion);
            ArrayList capabilities = clientInfo.features;
            ArrayList filtered = new ArrayList<>();
            for (Object capability : capabilities) {
                // Blank capability strings are dropped; the rest keep their order.
                if (!StringsKt.isBlank((String) capability)) {
                    filtered.add(capability);
                }
            }

            JSONObject clientJson = client.put("capabilities", new JSONArray(filtered));
            String buildId = clientInfo.buildId;
            // build_id is written only when present and is never sent as JSON null.
            if (buildId != null) {
                clientJson.put("build_id", buildId);
            }

            // media_mode and call_experience come from clientInfo here, while the hello check
            // compares against this instance's mediaMode and callExperience fields.
            JSONObject auth = new JSONObject().put("type", "auth").put("transport", "rtc_premium")
                    .put("media_mode", clientInfo.mediaMode.wireName).put("call_experience", clientInfo.callExperience.value);
            // The token is trimmed, then prefixed with "Bearer " unless it already starts with it,
            // case-sensitively: " abc " gives "Bearer abc", "Bearer abc" stays, and "bearer abc"
            // becomes "Bearer bearer abc".
            String token = StringsKt.trim((CharSequence) mediaToken).toString();
            JSONObject message = auth.put("token", !StringsKt.startsWith(token, "Bearer ", false) ? "Bearer ".concat(token) : token)
                    .put("direction", direction).put("client", clientJson);
            // s2s_voice comes from this instance, not from clientInfo, and is omitted when null.
            CallSettings voice = this.s2sVoice;
            if (voice != null) {
                message.put("s2s_voice", voice.value);
            }

            return androidx.activity.b_2.f(message, "invite_id", inviteId == null ? JSONObject.NULL : inviteId, "toString(...)");
        } catch (Throwable thrown) {
            // JSONException is a checked exception; sneakyThrow rethrows it unchanged without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns Unit on success, or a Kotlin Result failure holding an IllegalStateException; it
     * does not throw for these cases and does not end the session itself.
     */
    public final Object sendControl(JSONObject frame) {
        WebSocket current = this.socket;
        if (current == null) {
            return CrashUtils.toFailure(new IllegalStateException("RTC control socket is not connected"));
        }

        String payload = frame.toString();
        // OkHttp's send returns false instead of throwing when the socket is closing or its
        // outgoing queue is full.
        if (!current.send(payload)) {
            return CrashUtils.toFailure(new IllegalStateException("Control send failed (queue full or closed)"));
        }

        return Unit.INSTANCE;
    }

    /**
     * Sends a frame and, on failure, ends the whole session with RTC_CONTROL_FAILED, using the
     * exception message or a default. The callback, if given, gets the outcome either way, after
     * failSession has run.
     */
    public final void sendAndReport(JSONObject frame, CallEventForwarder callback) {
        Object result = this.sendControl(frame);
        if (result instanceof kotlin.Result.Failure) {
            Throwable error = Outcome.exceptionOf(result);
            String message;
            if (error == null || (message = error.getMessage()) == null) {
                message = "RTC control send failed";
            }

            this.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", message));
        }

        if (callback != null) {
            callback.invoke(new Outcome(result));
        }
    }

    /**
     * The generic cast is erased, so this rethrows any Throwable, checked ones included, without
     * wrapping. It never returns; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
