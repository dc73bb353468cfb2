package app.realtime;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

import app.bridge.EventTracker;
import app.collections.AnalyticsParams;
import app.collections.ListUtils;
import app.crash3.CrashUtils;
import app.eventsource.VideoCaptureProfile;
import app.hashing.HashUtil;
import app.http.StateChange;
import app.strings.MapUtils;
import app.strings.StringUtils;
import app.strings.Truncation;
import app.tuples.KeyValue;
import app.update.Analytics;

/**
 * One listener serves two roles chosen by kind. With kind 0, owner is an EventTracker and
 * dependency an ActiveCallHolder. With any other kind, owner is a SessionBinding and dependency an
 * SseRequestFactory. Every callback casts to match, so a mismatched owner fails with
 * ClassCastException.
 */
public final class RealtimeEventSourceListener extends CrashUtils {
    public final int kind;

    public final Object owner;

    public final Object dependency;

    public RealtimeEventSourceListener(Object owner, int kind, Object dependency) {
        this.kind = kind;
        this.owner = owner;
        this.dependency = dependency;
    }

    @Override
    public final void onMediaChanged(VideoCaptureProfile eventSource, StateChange media) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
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
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
                    if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                        sessionBinding.connection.getClass();
                        // The time is read before taking the lock and becomes lastActivityMs for
                        // the new stream.
                        long now = SystemClock.uptimeMillis();
                        // A scheduled reconnect is cancelled first so it cannot start a second
                        // stream once this one counts as connected.
                        sessionBinding.connection.reconnectScheduler.cancel();
                        RealtimeConnectionManager connection = sessionBinding.connection;
                        // All flags change in one lock hold. attempts returns to 0, and
                        // streamStartMs stays 0 until the first ping sets it.
                        synchronized (connection.lock) {
                            connection.connected = true;
                            connection.connecting = false;
                            connection.streamStartMs = 0L;
                            connection.lastActivityMs = now;
                            connection.suppressHeartbeatTimeout = false;
                            connection.attempts = 0L;
                        }
                        // The previous connect job is cancelled before the IdleWatchdog starts,
                        // which keeps at most one such job per connection.
                        connection.cancelConnectJob();
                        connection.connectJob = Analytics.launch(connection.scope, new IdleWatchdog(connection, null));
                        EventTracker.track("realtime_notifications_open", AnalyticsParams.INSTANCE);
                    }
                    return;
                }
        }
    }

    @Override
    public final void onStateChanged(VideoCaptureProfile eventSource, StateChange state) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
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
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
                    if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                        // resetConnectionState reports whether the connection was marked
                        // connected. Only then is a retry scheduled, so a second failure report on
                        // an already reset connection schedules nothing.
                        boolean wasConnected = sessionBinding.connection.resetConnectionState();
                        sessionBinding.connection.cancelIdleJob();
                        sessionBinding.connection.cancelConnectJob();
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
    public final void onConnect(VideoCaptureProfile eventSource) {
        switch (this.kind) {
            case 0:
                {
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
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
                    CrashUtils.checkNotNullParameter(eventSource, "eventSource");
                    SessionBinding sessionBinding = (SessionBinding) this.owner;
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
    public final void onMessage(VideoCaptureProfile eventSource, String id, String rawType, String data) {
        boolean wasConnected;
        switch (this.kind) {
            case 0:
                reportFailure(eventSource, id, rawType, data);
                return;
            default:
                // A null event type defaults to "message".
                String type = rawType == null ? "message" : rawType;
                String eventId;
                if (id == null) {
                    // Without a server-provided id, derive a dedup key from the event type and payload
                    ((SseRequestFactory) this.dependency).getClass();
                    // native_refresh, ping and ready get no derived key, so without a server id
                    // they are never dropped as duplicates.
                    boolean equals = type.equals("native_refresh") ? true : type.equals("ping") ? true : type.equals("ready");
                    if (equals) {
                        eventId = null;
                    } else if (StringUtils.isBlank(data)) {
                        // A blank payload keys on the type alone. Two blank "notification" events
                        // both give "notification:", and the second is dropped.
                        eventId = type + ':';
                    } else {
                        try {
                            // The key joins the non-blank values of type, payload type,
                            // session_id, updated_at and bot_id with "|". For example:
                            // "notification|conversation_updated|s1|b7". optString returns "" for
                            // missing fields, so those are left out.
                            String[] parts = new String[5];
                            parts[0] = type;
                            JSONObject jSONObject = new JSONObject(data);
                            String payloadType = jSONObject.optString("type");
                            CrashUtils.checkNotNullExpressionValue(payloadType, "optString(...)");
                            parts[1] = StringUtils.trim(payloadType).toString();
                            String payloadSessionId = jSONObject.optString("session_id");
                            CrashUtils.checkNotNullExpressionValue(payloadSessionId, "optString(...)");
                            parts[2] = StringUtils.trim(payloadSessionId).toString();
                            String updatedAt = jSONObject.optString("updated_at");
                            CrashUtils.checkNotNullExpressionValue(updatedAt, "optString(...)");
                            parts[3] = StringUtils.trim(updatedAt).toString();
                            String payloadBotId = jSONObject.optString("bot_id");
                            CrashUtils.checkNotNullExpressionValue(payloadBotId, "optString(...)");
                            parts[4] = StringUtils.trim(payloadBotId).toString();
                            Iterable iterable = (Iterable) CrashUtils.listOfArgs(parts);
                            ArrayList list = new ArrayList<>();
                            for (Object part : iterable) {
                                if (!StringUtils.isBlank((String) part)) {
                                    list.add(part);
                                }
                            }
                            if (!list.isEmpty()) {
                                eventId = ListUtils.joinToString(list, "|", null, null, null, 62);
                            } else {
                                // The key falls back to the first 256 characters of the raw
                                // payload. This also happens below when the payload is not valid
                                // JSON.
                                eventId = Truncation.take(256, data);
                            }
                        } catch (Exception ignored) {
                            eventId = Truncation.take(256, data);
                        }
                    }
                } else {
                    eventId = id;
                }
                // A null or blank key skips the duplicate check. Duplicates return before the
                // generation check and before any tracking.
                if (eventId != null && !StringUtils.isBlank(eventId)
                        && ((SseRequestFactory) this.dependency).settings.isDuplicate("notifications", "notifications", eventId)) {
                    return;
                }
                SessionBinding sessionBinding = (SessionBinding) this.owner;
                sessionBinding.getClass();
                if (RealtimeConnectionManager.isCurrentGeneration(sessionBinding.connection, sessionBinding.generation)) {
                    sessionBinding.connection.getClass();
                    long lastActivity = SystemClock.uptimeMillis();
                    boolean isPing = CrashUtils.equalsNullSafe(type, "ping");
                    RealtimeConnectionManager realtimeConnectionManager = sessionBinding.connection;
                    boolean shouldResetRetry;
                    // Every message refreshes lastActivityMs. Only a ping also moves streamStartMs
                    // and may adjust attempts.
                    synchronized (realtimeConnectionManager.lock) {
                        realtimeConnectionManager.lastActivityMs = lastActivity;
                        if (isPing) {
                            realtimeConnectionManager.streamStartMs = lastActivity;
                            ConnectionState2 platformState = realtimeConnectionManager.state;
                            ConnectionState2 state = ConnectionState2.FOREGROUND_OWNED;
                            if (platformState == state) {
                                // In FOREGROUND_OWNED a ping sets attempts equal to attachCount.
                                realtimeConnectionManager.attempts = realtimeConnectionManager.attachCount;
                            }
                            // This is true only for the first ping after an open, because opening
                            // clears suppressHeartbeatTimeout.
                            boolean firstPing = !realtimeConnectionManager.suppressHeartbeatTimeout;
                            if (firstPing) {
                                realtimeConnectionManager.suppressHeartbeatTimeout = true;
                            }
                            // The heartbeat watchdog restarts only in FOREGROUND_OWNED, and only
                            // on the first ping or when no idle job is held.
                            shouldResetRetry = platformState == state
                                    && realtimeConnectionManager.attempts == realtimeConnectionManager.attachCount
                                    && (firstPing || realtimeConnectionManager.idleJob == null);
                        } else {
                            shouldResetRetry = false;
                        }
                    }
                    KeyValue[] keyValueArr = new KeyValue[3];
                    keyValueArr[0] = new KeyValue("event_type", type);
                    keyValueArr[1] = new KeyValue("has_id", String.valueOf(!(id == null || StringUtils.isBlank(id))));
                    // data is dereferenced here, so it must be non-null.
                    keyValueArr[2] = new KeyValue("data_len", Integer.valueOf(data.length()));
                    EventTracker.track("realtime_notifications_event", MapUtils.mapOf(keyValueArr));
                    if (isPing) {
                        // A ping cancels the connect job started on open. When shouldResetRetry
                        // holds, supervision then moves to a HeartbeatWatchdog2 bound to this
                        // generation.
                        sessionBinding.connection.cancelConnectJob();
                        if (shouldResetRetry) {
                            RealtimeConnectionManager realtimeConnectionManager2 = sessionBinding.connection;
                            long generation = sessionBinding.generation;
                            realtimeConnectionManager2.cancelIdleJob();
                            realtimeConnectionManager2.idleJob = Analytics.launch(realtimeConnectionManager2.scope, new HeartbeatWatchdog2(realtimeConnectionManager2, generation, null));
                        }
                    }
                    // Only notification and native_refresh events are forwarded to the WebView.
                    boolean isForwardable = CrashUtils.equalsNullSafe(type, "notification") || CrashUtils.equalsNullSafe(type, "native_refresh");
                    synchronized (sessionBinding.connection.lock) {
                        // Despite its name, wasConnected here holds webViewAttached.
                        wasConnected = sessionBinding.connection.webViewAttached;
                    }
                    // With the WebView detached, a forwardable event is not queued. Only
                    // refreshPending is set, and the event itself is not kept.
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
                    // This condition holds only for type "notification". The payload is parsed a
                    // second time here.
                    if (!CrashUtils.equalsNullSafe(type, "ping") && !CrashUtils.equalsNullSafe(type, "ready") && CrashUtils.equalsNullSafe(type, "notification")) {
                        JSONObject json = null;
                        try {
                            // An unparseable payload leaves json null. Then every field below is
                            // empty or null, and the body uses its fallback text.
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
                        String trimmed = bodyRaw != null ? StringUtils.trim(bodyRaw).toString() : null;
                        String preview = trimmed != null ? trimmed : "";
                        // A preview that is the literal text "null", in any case, counts as empty.
                        String body = StringUtils.equalsIgnoreCase(preview, "null") ? "" : preview;
                        String botId = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("bot_id") : null);
                        String nickname = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("nickname") : null);
                        String avatarUrl = RealtimeConnectionManager.nonBlankOrNull(sessionBinding.connection, json != null ? json.optString("avatar_url") : null);
                        KeyValue[] keyValueArr2 = new KeyValue[4];
                        keyValueArr2[0] = new KeyValue("type", optString);
                        keyValueArr2[1] = new KeyValue("session_id", sessionId == null ? "" : sessionId);
                        keyValueArr2[2] = new KeyValue("bot_id", botId == null ? "" : botId);
                        keyValueArr2[3] = new KeyValue("has_avatar", String.valueOf(!(avatarUrl == null || StringUtils.isBlank(avatarUrl))));
                        EventTracker.track("realtime_notifications_payload", MapUtils.mapOf(keyValueArr2));
                        if (StringUtils.isBlank(body)) {
                            // An empty body gets fixed text picked by payload type: one for
                            // memory_updated, one for bot_prefs_updated, and a generic one for all
                            // others.
                            body = CrashUtils.equalsNullSafe(optString, "memory_updated") ? "记忆已更新" : CrashUtils.equalsNullSafe(optString, "bot_prefs_updated") ? "偏好已更新" : "有新消息";
                        }
                        // A local notification is shown only for conversation_updated, only while
                        // the WebView is detached, and only when isJPushReady is false.
                        if (CrashUtils.equalsNullSafe(optString, "conversation_updated") && !wasConnected && !sessionBinding.connection.isJPushReady()) {
                            RealtimeNotifier2 realtimeNotifier2 = sessionBinding.connection.notificationSink;
                            realtimeNotifier2.getClass();
                            // A blank sender id, or one that is "null" in any case, counts as
                            // absent. The sender name follows the same rule.
                            String senderId = botId != null ? StringUtils.trim(botId).toString() : null;
                            if (senderId == null || StringUtils.isBlank(senderId) || StringUtils.equalsIgnoreCase(senderId, "null")) {
                                senderId = null;
                            }
                            String senderName = nickname != null ? StringUtils.trim(nickname).toString() : null;
                            if (senderName == null || StringUtils.isBlank(senderName) || StringUtils.equalsIgnoreCase(senderName, "null")) {
                                senderName = null;
                            }
                            // Without a nickname, the name comes from the senderNames entry for
                            // the sender id. If there is none, a fixed default name is used.
                            if (senderName == null) {
                                if (senderId != null) {
                                    senderName = (String) realtimeNotifier2.senderNames.get(senderId);
                                } else {
                                    senderName = null;
                                }
                                if (senderName == null) {
                                    senderName = "新消息";
                                }
                            }
                            // sessionId is passed as both of the last two arguments and may be
                            // null.
                            realtimeNotifier2.showNotification(senderName, body, sessionId, sessionId);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Handles onMessage for kind 0. As in the session role, a null type defaults to "message".
     */
    private void reportFailure(VideoCaptureProfile eventSource, String id, String type, String data) {
        if (type == null) {
            type = "message";
        }
        if (id != null && !StringUtils.isBlank(id)) {
            ((ActiveCallHolder) this.dependency).getClass();
        }
        EventTracker tracker = (EventTracker) this.owner;
        SseEvent event = new SseEvent(id, type, data);
        tracker.getClass();
        tracker.getClass();
        tracker.getClass();
        if (RealtimeNotifier.isCurrentGeneration(null, 0L)) {
            CrashUtils.equalsNullSafe(event.type, "ping");
            System.currentTimeMillis();
            tracker.getClass();
            throw null;
        }
    }
}
