/*
 * Serves the page's voice calls: recording start, stop and cancel go through the AudioRecorder,
 * and playback goes through the VoicePlayer. handleMethod answers each call at once with a JSON
 * string. Start and stop answer pending with a fresh requestId, and the real result is pushed to
 * the page later through dispatchResult, which posts a script calling
 * window.__nativeBridgeDispatch on the WebView. Unknown methods get UNSUPPORTED.
 */
package app.bridge;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import androidx.activity.b_2;
import androidx.activity.p_2;

import app.crash3.CrashUtils;
import app.voice.AudioRecorder;
import app.voice.CompletionListener;
import app.voice.ErrorListener;
import app.voice.RecordingSession;
import app.voice.VoicePlayer;
import app.voice.VoiceStopPayload;
import app.voice.VoiceResult;
import app.webview2.CallbackAction;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceBridge {
    public final WebView webView;
    public final AudioRecorder recorder;
    public final VoicePlayer audioPlayer;
    /**
     * Receives the start callback; how and on which thread it runs is decided by whoever supplied
     * the function.
     */
    public final Function1 dispatcher;
    public final Function0 dispatchCallback;

    public VoiceBridge(WebView webView, AudioRecorder recorder, VoicePlayer audioPlayer, Function1 dispatcher) {
        Function0 dispatchCallback = recorder::start;
        this.webView = webView;
        this.recorder = recorder;
        this.audioPlayer = audioPlayer;
        this.dispatcher = dispatcher;
        this.dispatchCallback = dispatchCallback;
    }

    /**
     * Re-parses the result so it is embedded as a JSON object rather than a quoted string. Text
     * that does not parse becomes an IO_ERROR "Invalid bridge result" reply, so the page still
     * gets an answer for the request id.
     */
    public final void dispatchResult(String requestId, String resultJson) throws JSONException {
        JSONObject result;
        try {
            result = new JSONObject(resultJson);
        } catch (Exception e) {
            result = new JSONObject().put("ok", false)
                    .put("error", new JSONObject().put("code", "IO_ERROR").put("message", "Invalid bridge result"));
        }
        JSONObject body = new JSONObject().put("requestId", requestId).put("result", result);
        // The script is posted to the WebView's thread and checks that the dispatch function
        // exists. A page that has not installed the function skips the call instead of throwing.
        webView.post(new p_2(this, 10, "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch(" + body + ");"));
    }

    // Stops the recording with the given id and delivers the WAV file, or the error, to the page.
    public final void dispatchStopResult(String sessionId, String requestId) {
        try {
            VoiceResult result = recorder.stop(sessionId);
            String json;
            // Success needs both no error and non-null data. An error-free result with null data
            // is still reported as a failure, defaulting to IO_ERROR and "Stop failed".
            if (result.error == null && result.data != null) {
                VoiceStopPayload payload = (VoiceStopPayload) result.data;
                JSONObject data = new JSONObject().put("filePath", payload.filePath).put("mime", payload.mime)
                        .put("durationMs", payload.durationMs);
                json = b_2.f(HashUtil.createResponse("ok", true), "data", data, "toString(...)");
            } else {
                ErrorCode code = result.error == null ? ErrorCode.IO_ERROR : result.error;
                json = CrashUtils.buildErrorResponse(code, result.message == null ? "Stop failed" : result.message, null);
            }
            dispatchResult(requestId, json);
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked, because this runs on a plain thread with no
            // caller to return them to.
            throw new RuntimeException(e);
        }
    }

    public final String handleMethod(String method, JSONObject params) throws JSONException {
        VoiceResult result;
        ErrorCode errorCode;
        switch (method) {
            // cancel leaves the switch and is handled after it.
            case "cancel": {
                break;
            }
            case "playAudio": {
                String uri = params.optString("uri");
                CrashUtils.checkNotNull(uri);
                VoicePlayer player = audioPlayer;
                // optString turns an absent uri into an empty string, so a missing value is
                // rejected here.
                if (uri.isEmpty()) {
                    result = new VoiceResult(null, ErrorCode.IO_ERROR, "Missing audio uri", 1);
                } else {
                    // Any current playback is stopped before focus is requested, so only one
                    // player is active.
                    player.stopPlayback();
                    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(1).setContentType(1).build();
                    // Builder(2) is AUDIOFOCUS_GAIN_TRANSIENT, and a return of 1 from
                    // requestAudioFocus is AUDIOFOCUS_REQUEST_GRANTED. The request is kept on the
                    // player, and focus changes go to its focusListener.
                    AudioFocusRequest request = new AudioFocusRequest.Builder(2).setAudioAttributes(attributes)
                            .setOnAudioFocusChangeListener((AudioManager.OnAudioFocusChangeListener) player.focusListener).build();
                    player.focusRequest = request;
                    if (((AudioManager) player.audioManager).requestAudioFocus(request) == 1) {
                        MediaPlayer mediaPlayer = null;
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1)
                                    .build());
                            Uri source = StringsKt.startsWith(uri, "content://", false) ? Uri.parse(uri)
                                    : Uri.fromFile(new File(uri));
                            mediaPlayer.setDataSource((Context) player.context, source);
                            mediaPlayer.setOnCompletionListener(new CompletionListener(player));
                            mediaPlayer.setOnErrorListener(new ErrorListener(player));
                            // prepare() is synchronous, so a bad source fails here and ends up in
                            // the catch.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            player.mediaPlayer = mediaPlayer;
                            result = new VoiceResult(null, null, null, 6);
                        } catch (Exception e) {
                            // The player is stored only after start(), so a failed one is
                            // still this call's to release.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            player.stopPlayback();
                            result = new VoiceResult(null, ErrorCode.IO_ERROR, "Playback failed", 1);
                        }
                    } else {
                        result = new VoiceResult(null, ErrorCode.FOCUS_LOST, "Audio focus request denied", 1);
                    }
                }
                if (result.error != null) {
                    errorCode = result.error;
                    if (errorCode == null) {
                        errorCode = ErrorCode.IO_ERROR;
                    }
                    String message = result.message;
                    if (message == null) {
                        message = "Playback failed";
                    }
                    return CrashUtils.buildErrorResponse(errorCode, message, null);
                }
                return b_2.f(HashUtil.createResponse("ok", true), "data", JSONObject.NULL, "toString(...)");
            }
            case "stop": {
                String sid2 = params.optString("sessionId");
                CrashUtils.checkNotNull(sid2);
                if (sid2.isEmpty()) {
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Missing sessionId", null);
                }
                // The request id is generated here and returned at once. The same id tags the
                // later dispatch from dispatchStopResult, which runs recorder.stop off the calling
                // thread.
                String requestId = UUID.randomUUID().toString();
                CrashUtils.checkExpressionValueIsNotNull(requestId, "toString(...)");
                new Thread(() -> dispatchStopResult(sid2, requestId)).start();
                JSONObject data = new JSONObject().put("pending", true).put("requestId", requestId);
                return b_2.f(HashUtil.createResponse("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }
            case "start": {
                String requestId = UUID.randomUUID().toString();
                CrashUtils.checkExpressionValueIsNotNull(requestId, "toString(...)");
                // The dispatcher is handed a mode 2 CallbackAction carrying this bridge and the
                // request id. The reply only confirms that the start was handed off.
                CallbackAction startCallback = new CallbackAction(this, 2, requestId);
                dispatcher.invoke(startCallback);
                JSONObject data = new JSONObject().put("pending", true).put("requestId", requestId);
                return b_2.f(HashUtil.createResponse("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }
            case "stopAudio": {
                result = audioPlayer.stopPlayback();
                if (result.error != null) {
                    errorCode = result.error;
                    if (errorCode == null) {
                        errorCode = ErrorCode.IO_ERROR;
                    }
                    String message = result.message;
                    if (message == null) {
                        message = "Stop failed";
                    }
                    return CrashUtils.buildErrorResponse(errorCode, message, null);
                }
                return b_2.f(HashUtil.createResponse("ok", true), "data", JSONObject.NULL, "toString(...)");
            }
            default: {
                return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported voice method: " + method, null);
            }
        }
        // Reached only for cancel, and an empty sessionId is rejected before the recorder is
        // touched.
        String sid = params.optString("sessionId");
        CrashUtils.checkNotNull(sid);
        if (sid.isEmpty()) {
            return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Missing sessionId", null);
        }
        AudioRecorder audioRecorder = recorder;
        // The lock makes the check and the stop one step with respect to other recorder calls. The
        // recording is stopped, with false passed to stopRecording, only when its session id
        // matches; a mismatch is reported the same way as having no recording.
        synchronized (audioRecorder.lock) {
            RecordingSession current = audioRecorder.currentSession;
            if (current != null) {
                if (CrashUtils.equalsNullSafe(current.sessionId, sid)) {
                    audioRecorder.stopRecording(current, false);
                    result = new VoiceResult(null, null, null, 6);
                } else {
                    result = new VoiceResult(null, ErrorCode.UNSUPPORTED, "No active recording", 1);
                }
            } else {
                result = new VoiceResult(null, ErrorCode.UNSUPPORTED, "No active recording", 1);
            }
        }
        if (result.error != null) {
            errorCode = result.error;
            if (errorCode == null) {
                errorCode = ErrorCode.IO_ERROR;
            }
            String message = result.message;
            if (message == null) {
                message = "Cancel failed";
            }
            return CrashUtils.buildErrorResponse(errorCode, message, null);
        }
        return b_2.f(HashUtil.createResponse("ok", true), "data", JSONObject.NULL, "toString(...)");
    }
}
