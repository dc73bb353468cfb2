/*
 * Handles server-sent events in one of two roles chosen by kind. In the session role, used for any
 * kind other than 0, the owner is a SessionBinding and the dependency an SseRequestFactory.
 * Callbacks act only while the binding's generation is still current, and connection fields are
 * written under connection.lock. onOpen marks the stream connected and starts an IdleWatchdog.
 * onFailure and onClosed reset state and retry only if the reset reports a prior connection.
 * onEvent deduplicates, records activity, manages the heartbeat watchdog on pings, routes
 * notification and native_refresh events to the WebView, and can raise a system notification.
 */
package app.realtime;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.util.HashUtil;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public final class RealtimeEventSourceListener extends EventSourceListener {
    /**
     * 0 selects the tracker role, where owner is an EventTracker and dependency an
     * ActiveCallHolder; any other value selects the session role. The casts follow kind, so a
     * mismatched owner fails with ClassCastException.
     */
    public final int kind;

    public final Object owner;

    public final Object dependency;

    public RealtimeEventSourceListener(Object owner, int kind, Object dependency) {
        this.kind = kind;
        this.owner = owner;
        this.dependency = dependency;
    }

    @Override
    public final void onOpen(EventSource eventSource, Response media) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    EventTracker tracker = (EventTracker) this.owner;
                    tracker.getClass();
                    tracker.getClass();
                    if (RealtimeNotifier.isCurrentGeneration(null, 0L)) {
                        tracker.getClass();
                        throw null;
                    }
                    return;
                }
            default:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
                    // Continues only when isCurrentGeneration accepts this binding's connection
                    // and generation; otherwise the open is ignored and no state changes.
                    if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                        sessionBinding.connection.getClass();
                        long now = SystemClock.uptimeMillis();
                        // A successful open cancels whatever the reconnect scheduler still has
                        // queued.
                        sessionBinding.connection.reconnectScheduler.cancel();
                        RealtimeConnectionManager connection = sessionBinding.connection;
                        // These fields change together under connection.lock, so code reading them
                        // under the same lock sees either the old state or the full new one.
                        synchronized (connection.lock) {
                            connection.connected = true;
                            connection.connecting = false;
                            // streamStartMs stays 0 until the first ping sets it, and clearing
                            // idleCheckSuppressed lets onEvent recognise that first ping; attempts
                            // restart from 0.
                            connection.streamStartMs = 0L;
                            connection.lastActivityMs = now;
                            connection.idleCheckSuppressed = false;
                            connection.attempts = 0L;
                        }
                        // The old connect job is cancelled before the IdleWatchdog is launched
                        // into the same field, so only one job is held there.
                        connection.cancelConnectJob();
                        connection.connectJob = RealtimeLaunch.launch(connection.scope, new IdleWatchdog(connection));
                        EventTracker.track("realtime_notifications_open", MapsKt.emptyMap());
                    }
                    return;
                }
        }
    }

    @Override
    public final void onFailure(EventSource eventSource, Throwable failure, Response state) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    EventTracker tracker = (EventTracker) this.owner;
                    tracker.getClass();
                    tracker.getClass();
                    if (RealtimeNotifier.isCurrentGeneration(null, 0L)) {
                        tracker.getClass();
                        throw null;
                    }
                    return;
                }
            default:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
                    // Failures from a stale generation are dropped; a current one tears down the
                    // stream state before deciding on a retry.
                    if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                        boolean wasConnected = sessionBinding.connection.resetConnectionState();
                        // Both jobs are cancelled whatever the reset returned.
                        sessionBinding.connection.cancelIdleJob();
                        sessionBinding.connection.cancelConnectJob();
                        // Only a true result from resetConnectionState logs the close and calls
                        // retry with reason failure; a false result ends the callback silently.
                        if (wasConnected) {
                            HashUtil.trackEvent("reason", "failure", "realtime_notifications_closed");
                            sessionBinding.connection.retry("failure", null);
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public final void onClosed(EventSource eventSource) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    EventTracker tracker = (EventTracker) this.owner;
                    tracker.getClass();
                    tracker.getClass();
                    if (RealtimeNotifier.isCurrentGeneration(null, 0L)) {
                        tracker.getClass();
                        throw null;
                    }
                    return;
                }
            default:
                {
                    CrashUtils.checkParameterNotNull(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
                    // Same teardown as onFailure, but the close is tracked and retried with reason
                    // closed.
                    if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                        boolean wasConnected = sessionBinding.connection.resetConnectionState();
                        sessionBinding.connection.cancelIdleJob();
                        sessionBinding.connection.cancelConnectJob();
                        if (wasConnected) {
                            HashUtil.trackEvent("reason", "closed", "realtime_notifications_closed");
                            sessionBinding.connection.retry("closed", null);
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public final void onEvent(EventSource eventSource, String id, String rawType, String data) {
        boolean wasConnected;
        switch (this.kind) {
            case 0:
                reportFailure(eventSource, id, rawType, data);
                return;
            default:
                // A null type takes the SSE default event name, message.
                String type = rawType == null ? "message" : rawType;
                String eventId;
                if (id == null) {
                    // Without a server-provided id, derive a dedup key from the event type and payload
                    ((SseRequestFactory) this.dependency).getClass();
                    // native_refresh, ping and ready get no key, so they skip deduplication and
                    // are handled every time they arrive.
                    boolean equals = type.equals("native_refresh") ? true : type.equals("ping") ? true : type.equals("ready");
                    if (equals) {
                        eventId = null;
                    } else if (StringsKt.isBlank(data)) {
                        // Blank data keys on the type alone, for example notification:, so every
                        // blank-data event of one type shares one key.
                        eventId = type + ':';
                    } else {
                        try {
                            // The key is the type followed by the trimmed JSON fields type,
                            // session_id, updated_at and bot_id; optString yields an empty string
                            // for a missing field.
                            String[] parts = new String[5];
                            parts[0] = type;
                            JSONObject jSONObject = new JSONObject(data);
                            String payloadType = jSONObject.optString("type");
                            CrashUtils.checkExpressionValueIsNotNull(payloadType, "optString(...)");
                            parts[1] = StringsKt.trim((CharSequence) payloadType).toString();
                            String payloadSessionId = jSONObject.optString("session_id");
                            CrashUtils.checkExpressionValueIsNotNull(payloadSessionId, "optString(...)");
                            parts[2] = StringsKt.trim((CharSequence) payloadSessionId).toString();
                            String updatedAt = jSONObject.optString("updated_at");
                            CrashUtils.checkExpressionValueIsNotNull(updatedAt, "optString(...)");
                            parts[3] = StringsKt.trim((CharSequence) updatedAt).toString();
                            String payloadBotId = jSONObject.optString("bot_id");
                            CrashUtils.checkExpressionValueIsNotNull(payloadBotId, "optString(...)");
                            parts[4] = StringsKt.trim((CharSequence) payloadBotId).toString();
                            Iterable iterable = (Iterable) CrashUtils.listOfArgs(parts);
                            ArrayList list = new ArrayList<>();
                            // Blank parts are dropped, so absent fields leave no empty slots
                            // between separators.
                            for (Object part : iterable) {
                                if (!StringsKt.isBlank((String) part)) {
                                    list.add(part);
                                }
                            }
                            if (!list.isEmpty()) {
                                // Example: type notification with data
                                // {"type":"conversation_updated","session_id":"s1"} gives
                                // notification|conversation_updated|s1; the limit of -1 means no
                                // truncation.
                                eventId = CollectionsKt.joinToString(list, "|", "", "", -1, "...", null);
                            } else {
                                // Reached only when the type and all four fields are blank; the
                                // first 256 characters of data then serve as the key.
                                eventId = StringsKt.take(data, 256);
                            }
                        } catch (Exception ignored) {
                            // Data that is not a JSON object also falls back to its first 256
                            // characters.
                            eventId = StringsKt.take(data, 256);
                        }
                    }
                } else {
                    // A server id is used exactly as sent, without trimming.
                    eventId = id;
                }
                // A null or blank key skips the check. When markSeen returns true, the event is
                // dropped here, before the generation check, so a repeat does not refresh
                // lastActivityMs.
                if (eventId != null && !StringsKt.isBlank(eventId)
                        && ((SseRequestFactory) this.dependency).settings.markSeen("notifications", "notifications", eventId)) {
                    return;
                }
                SessionBinding sessionBinding = (SessionBinding) this.owner;
                sessionBinding.getClass();
                // Events from a stale generation stop here, with no state change and no
                // forwarding.
                if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                    sessionBinding.connection.getClass();
                    long lastActivity = SystemClock.uptimeMillis();
                    boolean isPing = CrashUtils.equalsNullSafe(type, "ping");
                    RealtimeConnectionManager realtimeConnectionManager = sessionBinding.connection;
                    boolean shouldResetRetry;
                    // Every event reaching this point refreshes lastActivityMs; pings also reset
                    // streamStartMs to now.
                    synchronized (realtimeConnectionManager.lock) {
                        realtimeConnectionManager.lastActivityMs = lastActivity;
                        if (isPing) {
                            realtimeConnectionManager.streamStartMs = lastActivity;
                            ConnectionState2 platformState = realtimeConnectionManager.state;
                            ConnectionState2 state = ConnectionState2.FOREGROUND_OWNED;
                            // In FOREGROUND_OWNED, each ping copies attachCount into attempts.
                            if (platformState == state) {
                                realtimeConnectionManager.attempts = realtimeConnectionManager.attachCount;
                            }
                            // This is true only for the first ping after an open, because opening
                            // clears idleCheckSuppressed.
                            boolean firstPing = !realtimeConnectionManager.idleCheckSuppressed;
                            if (firstPing) {
                                realtimeConnectionManager.idleCheckSuppressed = true;
                            }
                            // Because attempts was just set to attachCount in the foreground case,
                            // the middle test always holds there. The result is true only when
                            // foreground-owned and either this is the first ping since open or no
                            // idle job is held. Example: a second ping while an idle job exists
                            // gives false.
                            shouldResetRetry = platformState == state
                                    && realtimeConnectionManager.attempts == realtimeConnectionManager.attachCount
                                    && (firstPing || realtimeConnectionManager.idleJob == null);
                        } else {
                            // Non-ping events never restart the heartbeat watchdog.
                            shouldResetRetry = false;
                        }
                    }
                    // Logs the type, whether a non-blank id came with the event, and the data
                    // length, but not the data itself.
                    Pair[] keyValueArr = new Pair[3];
                    keyValueArr[0] = new Pair("event_type", type);
                    keyValueArr[1] = new Pair("has_id", String.valueOf(!(id == null || StringsKt.isBlank(id))));
                    keyValueArr[2] = new Pair("data_len", Integer.valueOf(data.length()));
                    EventTracker.track("realtime_notifications_event", MapsKt.mapOf(keyValueArr));
                    if (isPing) {
                        // Every ping cancels the connect job, where onOpen placed an IdleWatchdog.
                        sessionBinding.connection.cancelConnectJob();
                        if (shouldResetRetry) {
                            RealtimeConnectionManager realtimeConnectionManager2 = sessionBinding.connection;
                            long generation = sessionBinding.generation;
                            // The old idle job is cancelled before a HeartbeatWatchdog2 bound to
                            // this binding's generation replaces it, so at most one is held in
                            // idleJob.
                            realtimeConnectionManager2.cancelIdleJob();
                            realtimeConnectionManager2.idleJob = RealtimeLaunch.launch(realtimeConnectionManager2.scope, new HeartbeatWatchdog2(realtimeConnectionManager2, generation));
                        }
                    }
                    // Only notification and native_refresh are sent on to the WebView side.
                    boolean isForwardable = CrashUtils.equalsNullSafe(type, "notification") || CrashUtils.equalsNullSafe(type, "native_refresh");
                    synchronized (sessionBinding.connection.lock) {
                        // wasConnected here holds the webViewAttached flag, read under the lock;
                        // the rest of this method uses it in that sense.
                        wasConnected = sessionBinding.connection.webViewAttached;
                    }
                    // Three outcomes. Attached and forwardable enqueues the type and data on the
                    // host's jsInbound dispatcher. Detached and forwardable sets refreshPending
                    // and logs the pending reason webview_detached. Anything not forwardable is
                    // not routed.
                    if (!wasConnected || !isForwardable) {
                        if (!wasConnected && isForwardable) {
                            RealtimeConnectionManager realtimeConnectionManager3 = sessionBinding.connection;
                            synchronized (realtimeConnectionManager3.lock) {
                                realtimeConnectionManager3.refreshPending = true;
                            }
                            HashUtil.trackEvent("reason", "webview_detached", "realtime_notifications_pending");
                        }
                    } else {
                        RealtimeHost host = sessionBinding.connection.webViewSink;
                        host.getClass();
                        WebViewEventDispatcher webViewEventDispatcher = host.jsInbound;
                        webViewEventDispatcher.getClass();
                        webViewEventDispatcher.enqueue(type, data);
                    }
                    // In effect only notification events reach the payload handling, since ping
                    // and ready already fail the last test.
                    if (!CrashUtils.equalsNullSafe(type, "ping") && !CrashUtils.equalsNullSafe(type, "ready") && CrashUtils.equalsNullSafe(type, "notification")) {
                        JSONObject json = null;
                        // Unparseable data leaves json null, so the payload type is empty and
                        // every field below is null.
                        try {
                            json = new JSONObject(data);
                        } catch (Exception ignored) {
                        }
                        String optString = json != null ? json.optString("type") : null;
                        if (optString == null) {
                            optString = "";
                        }
                        String sessionId = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("session_id") : null);
                        String bodyRaw = json != null ? json.optString("preview") : null;
                        sessionBinding.connection.getClass();
                        String trimmed = bodyRaw != null ? StringsKt.trim((CharSequence) bodyRaw).toString() : null;
                        String preview = trimmed != null ? trimmed : "";
                        // The preview is trimmed, and the literal text null in any letter case
                        // counts as empty.
                        String body = StringsKt.equals(preview, "null", true) ? "" : preview;
                        String botId = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("bot_id") : null);
                        String nickname = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("nickname") : null);
                        String avatarUrl = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("avatar_url") : null);
                        Pair[] keyValueArr2 = new Pair[4];
                        keyValueArr2[0] = new Pair("type", optString);
                        keyValueArr2[1] = new Pair("session_id", sessionId == null ? "" : sessionId);
                        keyValueArr2[2] = new Pair("bot_id", botId == null ? "" : botId);
                        keyValueArr2[3] = new Pair("has_avatar", String.valueOf(!(avatarUrl == null || StringsKt.isBlank(avatarUrl))));
                        // Logs the payload's type, session and bot ids, and whether an avatar URL
                        // is present, using empty strings for missing values.
                        EventTracker.track("realtime_notifications_payload", MapsKt.mapOf(keyValueArr2));
                        if (StringsKt.isBlank(body)) {
                            // A blank preview gets fixed fallback text chosen by payload type: one
                            // text for memory_updated, one for bot_prefs_updated, and a general
                            // one otherwise.
                            body = CrashUtils.equalsNullSafe(optString, "memory_updated") ? "记忆已更新" : CrashUtils.equalsNullSafe(optString, "bot_prefs_updated") ? "偏好已更新" : "有新消息";
                        }
                        // A system notification is raised only for conversation_updated while the
                        // WebView is detached and isJPushReady returns false; other notification
                        // events end here.
                        if (CrashUtils.equalsNullSafe(optString, "conversation_updated") && !wasConnected && !sessionBinding.connection.isJPushReady()) {
                            RealtimeNotifier2 realtimeNotifier2 = sessionBinding.connection.notificationSink;
                            realtimeNotifier2.getClass();
                            String senderId = botId != null ? StringsKt.trim((CharSequence) botId).toString() : null;
                            // A blank sender id, or the text null in any case, becomes null and is
                            // not looked up.
                            if (senderId == null || StringsKt.isBlank(senderId) || StringsKt.equals(senderId, "null", true)) {
                                senderId = null;
                            }
                            String senderName = nickname != null ? StringsKt.trim((CharSequence) nickname).toString() : null;
                            // The nickname gets the same cleanup; a usable nickname is shown as
                            // is.
                            if (senderName == null || StringsKt.isBlank(senderName) || StringsKt.equals(senderName, "null", true)) {
                                senderName = null;
                            }
                            if (senderName == null) {
                                if (senderId != null) {
                                    // Without a nickname, the sender id is looked up in
                                    // SENDER_MAP; an unknown id or no id falls back to a fixed
                                    // default name.
                                    senderName = (String) realtimeNotifier2.getSENDER_MAP().get(senderId);
                                } else {
                                    senderName = null;
                                }
                                if (senderName == null) {
                                    senderName = "新消息";
                                }
                            }
                            // sessionId may be null; the sender id then keys the notification.
                            realtimeNotifier2.showNotification(senderName, body, sessionId, senderId);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    private void reportFailure(EventSource eventSource, String id, String type, String data) {
        if (type == null) {
            type = "message";
        }
        if (id != null && !StringsKt.isBlank(id)) {
            ((ActiveCallHolder) this.dependency).getClass();
        }
        EventTracker tracker = (EventTracker) this.owner;
        SseEvent event = new SseEvent(id, type, data);
        tracker.getClass();
        tracker.getClass();
        tracker.getClass();
        if (RealtimeNotifier.isCurrentGeneration(null, 0L)) {
            CrashUtils.equalsNullSafe(event.event, "ping");
            System.currentTimeMillis();
            tracker.getClass();
            throw null;
        }
    }
}
