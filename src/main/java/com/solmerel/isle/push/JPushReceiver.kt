/*
 * Handles JPush callbacks: incoming-call push messages, taps on notifications and new registration
 * ids. An incoming_call custom message is checked and then shown as a full-screen call
 * notification. A tap on a notification either opens the incoming-call screen directly or launches
 * MainActivity. Both call paths use the companion's patterns and parseExpiry, and they require a
 * word-character session id, a UUID-shaped invite id and an expiry later than now. Duplicate
 * arrivals are suppressed by a deque of the last 50 call ids, guarded by a lock shared across the
 * process. A new registration id is stored as unsynced and pushed by a background thread.
 */
package com.solmerel.isle.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.bridge.EventTracker
import app.call.CallUtils
import app.util.HashUtil
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.ralnevan.lite.AppSupport
import com.solmerel.isle.MainActivity
import com.solmerel.isle.R
import org.json.JSONException
import org.json.JSONObject
import app.crash3.PushTokenSync
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

class JPushReceiver : JPushMessageReceiver() {

    override fun onMessage(context: Context, message: CustomMessage) {
        super.onMessage(context, message)
        // A message with no body returns before any event is tracked.
        val json = message.message ?: return
        try {
            val payload = JSONObject(json)
            // Only a valid incoming_call returns early. Invalid JSON tracks its own event and
            // then, like any other type, also the generic one below.
            if (payload.optString("type", "") == "incoming_call") {
                handleIncomingCall(context, payload)
                return
            }
        } catch (e: JSONException) {
            EventTracker.track("jpush_custom_message_invalid_json", emptyMap())
        }
        EventTracker.track("jpush_custom_message", emptyMap())
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        super.onNotifyMessageOpened(context, message)
        // A null msgId is tracked as an empty string.
        HashUtil.trackEvent("msg_id", message.msgId ?: "", "jpush_notification_opened")

        // Try to handle incoming_call payloads (opened from a tap on the notification).
        parseExtras(message.notificationExtras)?.let { payload ->
            val type = payload.optString("type", "").trim()
            if (type == "incoming_call") {
                val sessionId = payload.optString("session_id", "").trim()
                val callerName = payload.optString("caller_name", "AI").trim().ifBlank { "AI" }
                val callId = payload.optString("call_id", "").trim()
                val inviteId = payload.optString("invite_id", "").trim()
                val rawExpiresAt = payload.optString("expires_at", "").trim()
                val expiresAt = parseExpiry(rawExpiresAt)

                // On a tap, the same checks as handleIncomingCall apply, but there is no dedup or
                // foreground check, and the call screen is started directly instead of posting a
                // notification.
                if (sessionId.isNotBlank() && sessionId.matches(sessionIdPattern)) {
                    // This is the same as inviteId.isBlank() or a failed pattern match.
                    if (!inviteId.isNotBlank() || !inviteId.matches(inviteIdPattern)) {
                        EventTracker.track("jpush_incoming_call_invalid_invite", emptyMap())
                    } else if (expiresAt == null) {
                        EventTracker.track("jpush_incoming_call_invalid_expires_at", emptyMap())
                    } else if (!expiresAt.isAfter(Instant.now())) {
                        // isAfter is strict, so an expiry exactly equal to now counts as expired.
                        EventTracker.track("jpush_incoming_call_expired_on_open", emptyMap())
                    } else {
                        val intent = CallUtils.createIncomingCallIntent(
                            context, sessionId, callerName, callId, inviteId, expiresAt.toString()
                        )
                        context.startActivity(intent)
                    }
                    // Once the session id is valid, a failed invite or expiry check also returns
                    // here without launching MainActivity.
                    return
                }
                // Invalid session id: fall through to the regular launch-MainActivity path.
            }
        }

        // This is the fallback launch for ordinary notifications and for incoming_call payloads
        // whose session id fails the pattern.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        parseExtras(message.notificationExtras)?.let { payload ->
            val sessionId = payload.optString("session_id", "").trim()
            // A blank session id is left out rather than passed as an empty extra.
            if (sessionId.isNotBlank()) {
                intent.putExtra("session_id", sessionId)
            }
        }

        context.startActivity(intent)
    }

    override fun onRegister(context: Context, registrationId: String?) {
        super.onRegister(context, registrationId)
        // A null or blank id is ignored, and nothing is tracked or stored.
        if (registrationId.isNullOrBlank()) return
        // Only the first 12 characters of the id are passed to tracking.
        HashUtil.trackEvent("registration_id", registrationId.take(12), "jpush_registered")
        val prefs = context.getSharedPreferences("jpush_token_prefs", Context.MODE_PRIVATE)
        // A new id, or one not yet synced, is stored as unsynced and synced in the background.
        if (prefs.getString("registration_id", null) != registrationId || !PushTokenSync.isSynced(context)) {
            synchronized(PushTokenSync.lock) {
                // The cached session is cleared under PushTokenSync.lock, the lock PushTokenSync
                // exposes, before the new id is written.
                PushTokenSync.cachedSession = null
            }
            // The id is stored with synced set to false before the background thread starts.
            prefs.edit().putString("registration_id", registrationId).putBoolean("synced", false).apply()
            // syncToken runs on a plain new thread, off the receiver's calling thread.
            Thread { PushTokenSync.syncToken(context) }.start()
        }
    }

    private fun parseExtras(extras: String?): JSONObject? {
        // Null or blank extras return null silently; only malformed JSON is tracked.
        if (extras.isNullOrBlank()) return null
        return try {
            JSONObject(extras)
        } catch (e: JSONException) {
            EventTracker.track("jpush_notification_invalid_extras", emptyMap())
            null
        }
    }

    private fun handleIncomingCall(context: Context, payload: JSONObject) {
        val sessionId = payload.optString("session_id", "").trim()
        val callerName = payload.optString("caller_name", "AI").trim().ifBlank { "AI" }
        val callId = payload.optString("call_id", "").trim()
        val inviteId = payload.optString("invite_id", "").trim()
        val rawExpiresAt = payload.optString("expires_at", "").trim()
        val expiresAt = parseExpiry(rawExpiresAt)

        // The checks run in order: session, invite, expiry present, expiry in the future. The
        // first failure tracks its event and returns.
        if (sessionId.isBlank() || !sessionId.matches(sessionIdPattern)) {
            EventTracker.track("jpush_incoming_call_invalid_session", emptyMap())
            return
        }
        if (!inviteId.isNotBlank() || !inviteId.matches(inviteIdPattern)) {
            EventTracker.track("jpush_incoming_call_invalid_invite", emptyMap())
            return
        }
        if (expiresAt == null) {
            EventTracker.track("jpush_incoming_call_invalid_expires_at", emptyMap())
            return
        }
        if (!expiresAt.isAfter(Instant.now())) {
            EventTracker.track("jpush_incoming_call_expired_on_arrival", emptyMap())
            return
        }

        // A blank callId is never treated as a duplicate and never recorded, so such calls always
        // get through.
        val duplicate = synchronized(callIdDedupLock) {
            callId.isNotBlank() && recentCallIds.contains(callId)
        }
        if (duplicate) {
            HashUtil.trackEvent("call_id", callId.take(8), "jpush_incoming_call_duplicate")
            return
        }
        // Record callId to suppress duplicate notifications
        synchronized(callIdDedupLock) {
            if (callId.isNotBlank()) {
                recentCallIds.addLast(callId)
                // The deque is held at 50: recording a 51st id evicts the oldest one, which can
                // then pass the duplicate check again.
                while (recentCallIds.size > maxRecentCallIds) {
                    recentCallIds.removeFirst()
                }
            }
        }

        // Only the first 8 characters of the session id reach tracking.
        EventTracker.track("jpush_incoming_call_received", mapOf(
            "session_id" to sessionId.take(8),
            "has_invite_id" to true,
        ))

        // No notification is posted while MainActivity.isActivityForeground is set.
        if (MainActivity.isActivityForeground) return

        // The remaining time is computed again after the checks above. An expiry 30 s away gives
        // 30000 ms, and setTimeoutAfter removes the notification at that point.
        val durationMs = expiresAt.toEpochMilli() - Instant.now().toEpochMilli()
        if (durationMs <= 0) {
            EventTracker.track("jpush_incoming_call_expired_before_notify", emptyMap())
            return
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        AppSupport.createCallNotificationChannel(context)

        val intent = CallUtils.createIncomingCallIntent(
            context, sessionId, callerName, callId, inviteId, expiresAt.toString()
        )
        // sessionId.hashCode() as the request code gives different sessions distinct
        // PendingIntents, while a repeat for the same session updates the existing one.
        val pendingIntent = PendingIntent.getActivity(
            context, sessionId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val largeIcon = EventTracker.loadBitmap(context, 256)

        val builder = NotificationCompat.Builder(context, "incoming_calls_v3")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(callerName)
            .setContentText("正在呼叫你…")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setTimeoutAfter(durationMs)
        if (largeIcon != null) builder.setLargeIcon(largeIcon)

        // The fixed id 9001 means a newer incoming call replaces any incoming-call notification
        // still showing.
        nm.notify(9001, builder.build())
    }

    companion object {
        /**
         * Matches letters, digits, underscore and hyphen only: "abc_1-2" passes, while "a b" or
         * "a/b" fails.
         */
        val sessionIdPattern = Regex("^[\\w-]+$")
        /**
         * The canonical 8-4-4-4-12 hex UUID shape, in either letter case.
         */
        val inviteIdPattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

        val callIdDedupLock = Any()
        const val maxRecentCallIds = 50
        /**
         * This is Kotlin's ArrayDeque; the argument is only its initial capacity, and the 50 limit
         * is enforced in handleIncomingCall.
         */
        val recentCallIds = ArrayDeque<String>(maxRecentCallIds)

        val legacyChannelIds = listOf("incoming_calls", "incoming_calls_v2")

        /** Parse an ISO 8601 expires_at timestamp, returning null on failure. */
        fun parseExpiry(iso: String): Instant? {
            // A blank value returns null without trying either parser.
            if (iso.isBlank()) return null
            return try {
                // The offset form is tried first, then Instant.parse; if both throw, the result is
                // null.
                OffsetDateTime.parse(iso).toInstant()
            } catch (e: DateTimeParseException) {
                try { Instant.parse(iso) } catch (e2: DateTimeParseException) { null }
            }
        }
    }
}
