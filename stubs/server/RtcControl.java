/*
 * Local replacement server for the app's backends: the control WebSocket of a native RTC call
 * (wss://service.example/ws/realtime/rtc-control?session_id=...). The app's auth frame is checked
 * against the access tokens the server issued; the hello echoes the modes the app asked for and
 * hands over a room and an RTC token made for this call; "answered" follows the app's
 * client.ready when the answer gate is on; rtc.token.update renews the RTC token before it
 * expires; a goodbye from the app ends the call. Tests read the frames and push further server
 * frames (state, stt, tts, turn_emotion, call_end, ...) through the methods at the end.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import server.LocalServer.Request;
import server.LocalServer.Response;

import static server.Backend.json;

public final class RtcControl {

    // The encoder settings the service assigns to video calls.
    static final int VIDEO_WIDTH = 720;
    static final int VIDEO_HEIGHT = 1280;
    static final int VIDEO_FPS = 15;
    static final int VIDEO_MAX_KBPS = 1500;

    private final Backend backend;
    final LocalServer.WebSocket socket;
    public final String sessionId;
    private final List<JSONObject> receivedFrames = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> sentFrames = Collections.synchronizedList(new ArrayList<>());
    private volatile String callId;
    private volatile String userId;
    private volatile String mediaMode;
    private volatile String rtcToken;
    private volatile String rtcExpiresAt;
    private volatile String endReason;
    private volatile boolean open = true;
    private volatile boolean answered;
    private ScheduledFuture<?> renewal;

    private RtcControl(Backend backend, String sessionId, LocalServer.WebSocket socket) {
        this.backend = backend;
        this.sessionId = sessionId;
        this.socket = socket;
    }

    static Response serve(Backend backend, Request r, InputStream in, OutputStream out) throws IOException {
        String sessionId = r.query.getOrDefault("session_id", "");
        if (sessionId.isBlank()) {
            return Backend.error(400, "invalid_params", "session_id is required");
        }
        LocalServer.WebSocket socket = LocalServer.WebSocket.accept(r, in, out);
        if (socket == null) {
            return null;
        }
        RtcControl control = new RtcControl(backend, sessionId, socket);
        backend.calls.add(control);
        try {
            control.run();
        } finally {
            control.open = false;
            synchronized (control) {
                if (control.renewal != null) {
                    control.renewal.cancel(false);
                }
            }
            socket.abort();
        }
        return null;
    }

    private void run() throws IOException {
        JSONObject auth = next();
        if (auth == null) {
            return;
        }
        if (!"auth".equals(auth.optString("type"))) {
            reject(4400, "auth_required", "The first frame must be auth");
            return;
        }
        String token = auth.optString("token");
        Backend.Session session = token.startsWith("Bearer ") ? backend.sessionForAccessToken(token.substring(7).trim()) : null;
        if (session == null) {
            reject(4401, "unauthorized", "Token is invalid or expired");
            return;
        }
        if (session.account.restricted) {
            reject(4403, "account_restricted", "Account is restricted");
            return;
        }
        String mode = auth.optString("media_mode");
        String experience = auth.optString("call_experience");
        if (!"rtc_premium".equals(auth.optString("transport"))) {
            reject(4400, "unsupported_transport", "Unsupported transport");
            return;
        }
        if (!mode.equals("audio") && !mode.equals("video")) {
            reject(4400, "invalid_media_mode", "media_mode must be audio or video");
            return;
        }
        if (!experience.equals("standard") && !experience.equals("s2s_fast")) {
            reject(4400, "invalid_call_experience", "call_experience must be standard or s2s_fast");
            return;
        }
        if (auth.optString("direction").isBlank()) {
            reject(4400, "invalid_params", "direction is required");
            return;
        }
        userId = session.account.userId;
        mediaMode = mode;
        callId = UUID.randomUUID().toString();
        issueRtcToken();
        JSONObject encoder = !mode.equals("video") ? null
                : json("width", VIDEO_WIDTH, "height", VIDEO_HEIGHT, "fps", VIDEO_FPS, "max_kbps", VIDEO_MAX_KBPS);
        JSONObject rtc = json("app_id", backend.rtcAppId, "room_id", "room_" + callId, "user_id", userId,
                "token", rtcToken, "expires_at", rtcExpiresAt, "video_encoder", encoder);
        send(json("type", "hello", "transport", "rtc_premium", "call_id", callId,
                "call_kind", mode.equals("video") ? "ai_video" : "ai_voice", "media_mode", mode,
                "call_experience", experience, "s2s_voice", auth.opt("s2s_voice"),
                "turn_controller_mode", backend.rtcTurnControllerMode, "live2d_enabled", backend.rtcLive2dEnabled,
                "answer_gate", backend.rtcAnswerGate, "rtc", rtc));
        scheduleRenewal();

        for (JSONObject frame = next(); frame != null; frame = next()) {
            switch (frame.optString("type")) {
                case "client.ready":
                    if (backend.rtcAnswerGate && !answered) {
                        answered = true;
                        long readyAtMs = System.currentTimeMillis();
                        backend.timers.schedule(() -> {
                            if (open) {
                                send(json("type", "answered", "call_id", callId, "connected_at", Backend.iso(Instant.now()),
                                        "pickup_delay_ms", System.currentTimeMillis() - readyAtMs));
                            }
                        }, backend.rtcPickupDelayMs, TimeUnit.MILLISECONDS);
                    }
                    break;
                case "goodbye":
                    endReason = frame.optString("reason", "goodbye");
                    socket.close(1000, "goodbye");
                    break;
                default:
                    // rtc.token.updated and the capture requests are kept in receivedFrames.
                    break;
            }
        }
        if (endReason == null) {
            endReason = "closed_by_client";
        }
    }

    /** The next JSON frame from the app (kept in receivedFrames), or null once the socket closed. */
    private JSONObject next() throws IOException {
        while (true) {
            String text = socket.readText();
            if (text == null) {
                return null;
            }
            try {
                JSONObject frame = new JSONObject(text);
                receivedFrames.add(frame);
                return frame;
            } catch (JSONException e) {
                send(json("type", "error", "code", "bad_frame", "message", "Frame is not JSON", "recoverable", true));
            }
        }
    }

    private void reject(int closeCode, String code, String message) {
        send(json("type", "error", "code", code, "message", message, "recoverable", false));
        endReason = code;
        socket.close(closeCode, code);
    }

    private void issueRtcToken() {
        rtcToken = backend.newToken("rtc_");
        rtcExpiresAt = Backend.iso(Instant.now().plusSeconds(backend.rtcTokenTtlSeconds));
    }

    /** Renews the RTC token when half of its lifetime has passed, while the call is open. */
    private synchronized void scheduleRenewal() {
        renewal = backend.timers.schedule(() -> {
            if (open) {
                renewToken();
            }
        }, backend.rtcTokenTtlSeconds * 500, TimeUnit.MILLISECONDS);
    }

    // ---- test controls ----

    public String callId() {
        return callId;
    }

    public String userId() {
        return userId;
    }

    public String mediaMode() {
        return mediaMode;
    }

    public String rtcToken() {
        return rtcToken;
    }

    public boolean isOpen() {
        return open;
    }

    /** Why the call ended: the app's goodbye reason, the server's call_end or rejection code, or closed_by_client. */
    public String endReason() {
        return endReason;
    }

    public List<JSONObject> receivedFrames() {
        synchronized (receivedFrames) {
            return new ArrayList<>(receivedFrames);
        }
    }

    public List<JSONObject> sentFrames() {
        synchronized (sentFrames) {
            return new ArrayList<>(sentFrames);
        }
    }

    /** Sends a server frame (state, stt, tts, turn_emotion, barge_in_triggered, error, ...). */
    public boolean send(JSONObject frame) {
        sentFrames.add(frame);
        return socket.sendText(frame.toString());
    }

    /** Sends rtc.token.update with a new RTC token and schedules the next renewal. */
    public void renewToken() {
        issueRtcToken();
        send(json("type", "rtc.token.update", "call_id", callId, "token", rtcToken, "expires_at", rtcExpiresAt));
        scheduleRenewal();
    }

    /** Ends the call from the server side: call_end, then a normal close. */
    public void end(String reason) {
        endReason = reason;
        send(json("type", "call_end", "reason", reason));
        socket.close(1000, "call_end");
    }
}
