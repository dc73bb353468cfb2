/*
 * Serves bridge calls from a WebView for realtime channels: handleMethod switches on the method
 * name, reads options from the params JSON and answers with a JSON string. It reports channel
 * availability, records page readiness for the notifications dispatcher or the chat sink, toggles
 * verbose diagnostics, reports diagnostic status and exports diagnostics as a content URI. One
 * RealtimeEngine, looked up from the application context at construction, is shared by every call;
 * start always answers with an unsupported error.
 */
package sse;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.activity.b_2;
import androidx.activity.p_2;
import androidx.core.content.FileProvider;

import app.bridge.EventTracker;

import app.crash3.CrashUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.realtime.RealtimeEngine;
import app.realtime.RealtimeEvidenceLogger;
import app.realtime.SnapshotStore;
import app.util.HashUtil;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import app.bridge.ErrorCode;
import app.realtime.RealtimeConnectionManager;
import app.realtime.RealtimeHost;
import app.realtime.RealtimeSink;
import app.realtime.WebViewEventDispatcher;

public final class SseMethodHandler {
    public static final int DEFAULT_VALUE;
    public final RealtimeEngine sseManager;
    public final WebView webView;

    static {
        DEFAULT_VALUE = 0;
        // Builds the set of reason strings; the result is discarded.
        CrashUtils.toSetOf(new String[]{"user_action", "page_unload", "session_switch", "manual", "idle"});
    }

    public SseMethodHandler(WebView webView) {
        this.webView = webView;
        // Looks up the engine with the application context rather than the WebView's own context.
        this.sseManager = RealtimeEngine.CALL_UTILS.getCallManager(webView.getContext().getApplicationContext());
    }

    /**
     * Dispatches one bridge call by method name and returns a JSON string. Success is
     * {"ok":true,"data":...}, and failures come from buildErrorResponse with an error code.
     */
    public final String handleMethod(String str, JSONObject params) throws JSONException {
        // A null method name throws NullPointerException from the string switch before any branch
        // runs.
        switch (str) {
            case "available": {
                String channel = null;
                // optString returns "" for a missing key, so a missing or blank channel leaves
                // channel null.
                String optString = params.optString("channel");
                if (!StringsKt.isBlank(optString)) {
                    channel = optString;
                }
                boolean enabled;
                // Only "notifications" enables: "chat" gives native_chat_sse_disabled, while null
                // or any other name such as "foo" gives channel_disabled.
                if (CrashUtils.equalsNullSafe(channel, "chat") || !CrashUtils.equalsNullSafe(channel, "notifications")) {
                    enabled = false;
                } else {
                    enabled = true;
                }
                // The chat and notification flags are fixed and do not depend on the requested
                // channel.
                JSONObject data = new JSONObject()
                        .put("enabled", enabled)
                        .put("chat_enabled", false)
                        .put("notifications_enabled", true);
                if (!enabled) {
                    data.put("disabled_reason",
                            CrashUtils.equalsNullSafe(channel, "chat") ? "native_chat_sse_disabled" : "channel_disabled");
                }
                // Replies as
                // {"ok":true,"data":{"enabled":...,"chat_enabled":false,"notifications_enabled":true}},
                // plus disabled_reason when off.
                return b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }
            case "start":
                // Native chat streaming is refused outright, and the page is told to use its own
                // WebView connection.
                return CrashUtils.buildErrorResponse(
                        ErrorCode.UNSUPPORTED,
                        "Native chat SSE disabled; use WebView SSE",
                        null);
            case "stop":
                // Acknowledges with null data without touching the engine.
                return b_2.f(HashUtil.jsonOf("ok", true), "data", JSONObject.NULL, "toString(...)");
            case "bind": {
                // pageReady defaults to false, so a bind without it marks the page not ready.
                boolean optBoolean = params.optBoolean("pageReady", false);
                String optString = params.optString("sessionId");
                if (StringsKt.isBlank(optString)) {
                    optString = "";
                }
                String optString2 = params.optString("channel");
                if (StringsKt.isBlank(optString2)) {
                    // A missing channel is inferred: a session id implies chat and none implies
                    // notifications; e.g. {sessionId:"s1"} binds chat and {} binds notifications.
                    optString2 = StringsKt.isBlank(optString) ? "notifications" : "chat";
                }
                RealtimeEngine engine = this.sseManager;
                RealtimeHost channels = engine.bridge;
                // Routing uses a trimmed lower-case copy, so " Notifications " reaches the
                // notifications dispatcher, while the raw optString2 is what tracking and the
                // reconnect check below see.
                String normalizedChannel = StringsKt.trim((CharSequence) optString2).toString().toLowerCase(Locale.ROOT);
                if (CrashUtils.equalsNullSafe(normalizedChannel, "notifications")) {
                    WebViewEventDispatcher notifications = channels.jsInbound;
                    // ready is written under the dispatcher lock, and flush runs only after
                    // release and only when becoming ready.
                    synchronized (notifications.lock) {
                        notifications.ready = optBoolean;
                    }
                    if (optBoolean) {
                        notifications.flush();
                    }
                } else {
                    // Every other channel, including unknown names, goes to the chat sink.
                    RealtimeSink chat = channels.session;
                    // The generation bump and pageReady change in one critical section, so other
                    // holders of chat.lock see them together.
                    synchronized (chat.lock) {
                        if (!optBoolean) {
                            // Incremented by one on each not-ready bind rather than set to a time.
                            chat.readyAtMs += 1L;
                        }
                        chat.pageReady = optBoolean;
                    }
                    // flush() is called outside the lock.
                    if (optBoolean) {
                        chat.flush();
                    }
                }
                // Tracked for every bind with the raw channel and "ready" or "not_ready".
                EventTracker.trackEvent(
                        "realtime_page_ready",
                        MapsKt.mapOf(
                                new Pair[]{
                                        new Pair("channel", optString2),
                                        new Pair("action", optBoolean ? "ready" : "not_ready")
                                }
                        )
                );
                // Only a ready bind whose raw channel is exactly "notifications" reaches the
                // connection manager; " Notifications " would not.
                if (optBoolean && CrashUtils.equalsNullSafe(optString2, "notifications")) {
                    RealtimeConnectionManager scheduler = engine.getEngine();
                    if (optBoolean) {
                        // The idle_stale check happens before running is read under the manager
                        // lock. When present, it is passed on as the trigger reason instead of
                        // "page_ready".
                        boolean idleStale = scheduler.reconnectIfIdle("idle_stale");
                        boolean inactive;
                        synchronized (scheduler.lock) {
                            inactive = !scheduler.running;
                        }
                        // Without a running connection manager the engine is started instead.
                        if (inactive) {
                            engine.start();
                        } else {
                            scheduler.connect(idleStale ? "idle_stale" : "page_ready");
                        }
                    }
                }
                return b_2.f(HashUtil.jsonOf("ok", true), "data", JSONObject.NULL, "toString(...)");
            }
            case "diagSetVerbose": {
                // enabled defaults to false; when no evidence logger is installed the value is
                // only echoed back.
                boolean optBoolean2 = params.optBoolean("enabled", false);
                RealtimeEvidenceLogger evidenceLogger = EventTracker.evidenceLogger;
                if (evidenceLogger != null) {
                    evidenceLogger.includeStack = optBoolean2;
                }
                JSONObject data = new JSONObject().put("enabled", optBoolean2);
                return b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }
            case "diagStatus": {
                String optString3 = params.optString("sessionId");
                if (optString3 == null) {
                    optString3 = "";
                }
                String optString4 = params.optString("channel");
                // A blank channel defaults to chat here, unlike bind, which infers it from the
                // session id.
                if (StringsKt.isBlank(optString4)) {
                    optString4 = "chat";
                }
                Context applicationContext = this.webView.getContext().getApplicationContext();
                CrashUtils.checkExpressionValueIsNotNull(applicationContext, "getApplicationContext(...)");
                // Device details are nested under env as a JSON object built from the map.
                LinkedHashMap collectDeviceInfo = CrashUtils.collectDeviceInfo(applicationContext);
                JSONObject putOpt = new JSONObject()
                        .put("enabled", true)
                        .put("channel", optString4)
                        .put("sessionId", optString3)
                        .put("env", new JSONObject(collectDeviceInfo));
                // A snapshot for this channel and session is added only when the session id is
                // non-blank.
                if (!StringsKt.isBlank(optString3)) {
                    Object lock = SnapshotStore.lock;
                    // The snapshot map becomes a nested JSON object under snapshot.
                    Map<String, Object> buildSnapshot = SnapshotStore.readSnapshot(optString4, optString3);
                    putOpt.put("snapshot", new JSONObject(buildSnapshot));
                }
                return b_2.f(HashUtil.jsonOf("ok", true), "data", putOpt == null ? JSONObject.NULL : putOpt, "toString(...)");
            }
            case "diagExport": {
                // share defaults to true when absent.
                boolean optBoolean3 = params.optBoolean("share", true);
                long optLong = params.optLong("window_ms");
                // A missing, zero or negative window_ms falls back to 30 * 60 * 1000 = 1,800,000
                // ms, thirty minutes.
                if (optLong <= 0) {
                    optLong = 30 * 60 * 1000;
                }
                Context applicationContext2 = this.webView.getContext().getApplicationContext();
                CrashUtils.checkExpressionValueIsNotNull(applicationContext2, "getApplicationContext(...)");
                String exportPath = EventTracker.exportDiagnostics(
                        applicationContext2,
                        optLong
                );
                // A null path means no export file was produced, answered with IO_ERROR.
                if (exportPath == null) {
                    return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Export failed",
                            null);
                }
                Uri uri = null;
                Context applicationContext3 = this.webView.getContext().getApplicationContext();
                File file = new File(exportPath);
                // Any failure resolving the content URI, such as a file outside the provider's
                // configured paths, leaves uri null and becomes IO_ERROR below.
                try {
                    uri = FileProvider.getUriForFile(
                            applicationContext3,
                            "com.solmerel.isle.fileprovider",
                            file
                    );
                } catch (Exception ignored) {
                }
                if (uri == null) {
                    return CrashUtils.buildErrorResponse(
                            ErrorCode.IO_ERROR,
                            "Export uri failed",
                            null);
                }
                if (optBoolean3) {
                    // Sharing is queued on the WebView's thread and runs after this call has
                    // already returned the URI.
                    this.webView.post(new p_2(
                            this,
                            17,
                            uri
                    ));
                }
                JSONObject data = new JSONObject().put("uri", uri.toString());
                return b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
            }

            default:
                // Unknown names are echoed, e.g. "ping" gives "Unsupported SSE method: ping".
                return CrashUtils.buildErrorResponse(
                        ErrorCode.UNSUPPORTED,
                        "Unsupported SSE method: ".concat(str),
                        null);
        }
    }
}
