/*
 * Registers this device's push registration id with a push-device endpoint, tied to the current
 * authenticated session. syncToken resolves the id from preferences or the push SDK, builds a
 * DeviceRegistration, obtains an access token and posts JSON. Before and after the request it
 * checks that the session and registration are unchanged, and restarts on a new thread if they are
 * not. A successful post is stored in cachedSession under lock; ensureSynced and isSynced compare
 * that record with the current session and a freshly built registration.
 */
package app.crash3

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import app.auth.AuthSessionCoordinator
import app.auth.ErrorResult
import app.auth.SuccessResult
import app.auth.TokenStore
import app.bridge.EventTracker
import app.update.Analytics
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object PushTokenSync {

    /**
     * Guards every read and write of cachedSession, which happen on syncing threads and on callers
     * of ensureSynced and isSynced.
     */
    @JvmField val lock = Any()
    /**
     * Last successful sync, or null until one succeeds; kept only in memory, so it is empty again
     * after a process restart.
     */
    @JvmField var cachedSession: SyncRecord? = null

    /**
     * Prefers the stored id and falls back to the SDK, treating any SDK exception as no id.
     * Returns either null or a trimmed non-blank id; a newly found id is stored and "synced" is
     * set to false.
     */
    fun resolveRegistrationId(
        context: Context,
        preferences: SharedPreferences
    ): String? {
        val registrationId = preferences
            .getString("registration_id", null)
            ?.trim()

        // A stored value of "  " trims to "" and falls through to the SDK lookup.
        if (!registrationId.isNullOrBlank()) {
            return registrationId
        }

        val runtimeRegistrationId =
            try {
                JPushInterface
                    .getRegistrationID(context)
                    ?.trim()
            } catch (e: Exception) {
                null
            }

        if (runtimeRegistrationId.isNullOrBlank()) {
            return null
        }

        preferences.edit()
            .putString("registration_id", runtimeRegistrationId)
            .putBoolean("synced", false)
            .apply()

        return runtimeRegistrationId
    }

    /**
     * device_id is generated once and then reused from preferences, while permission is read from
     * the notification setting on each call.
     */
    private fun buildRegistration(
        context: Context,
        preferences: SharedPreferences,
        registrationId: String
    ): DeviceRegistration {
        var deviceId = preferences.getString("device_id", null)
        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString()
            preferences.edit().putString("device_id", deviceId).apply()
        }
        val permission = if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "authorized" else "denied"
        return DeviceRegistration(registrationId, deviceId, permission)
    }

    /**
     * True only if the session is the one the token was issued for and is still bound, and the
     * stored id and a rebuilt registration still match. Rebuilding also catches a device_id or
     * permission change since the sync began.
     */
    private fun isSyncCurrent(
        context: Context,
        preferences: SharedPreferences,
        registration: DeviceRegistration,
        sessionId: Long
    ): Boolean {
        val currentSession = AuthSessionCoordinator.currentSessionId()
        val currentRegistrationId =
            preferences.getString("registration_id", null)?.trim()
        return sessionId == currentSession &&
            AuthSessionCoordinator.isBoundSession(sessionId) &&
            !currentRegistrationId.isNullOrBlank() &&
            currentRegistrationId == registration.token &&
            buildRegistration(context, preferences, currentRegistrationId) == registration
    }

    @JvmStatic
    fun syncToken(context: Context) {
        // Nothing is done unless isBoundSession(null) is true.
        if (!AuthSessionCoordinator.isBoundSession(null)) return

        val preferences = context.getSharedPreferences(
            "jpush_token_prefs",
            Context.MODE_PRIVATE
        )

        // The registration id may not be ready yet: try up to six times, 5 s apart.
        val registrationId = (0 until 6).firstNotNullOfOrNull {
            // Stops at the first non-null id. It sleeps only after an empty attempt that is not
            // the last, so the worst case is 5 sleeps, or 25 s of blocking.
            resolveRegistrationId(context, preferences).also { value ->
                if (value.isNullOrBlank() && it < 5) Thread.sleep(5000)
            }
        }

        if (registrationId.isNullOrBlank()) {
            EventTracker.track(
                "jpush_token_sync_skipped",
                mapOf("reason" to "registration_id_unavailable")
            )
            return
        }

        val registration = buildRegistration(
            context,
            preferences,
            registrationId
        )

        // Any result other than SuccessResult is tracked with ErrorResult details, or "unknown"
        // for other result types.
        val session = Analytics.forContext(context, TokenStore(context)).obtainAccess("jpush_sync")
        if (session !is SuccessResult) {
            val detail = when (session) {
                is ErrorResult -> session.details
                else -> "unknown"
            }

            EventTracker.track(
                "jpush_token_sync_skipped",
                mapOf("reason" to "auth_failed", "detail" to detail)
            )
            return
        }

        // The session may have changed during up to 25 s of retries. If so, no request is sent;
        // while a session is still bound, a new thread restarts the whole sync with fresh values.
        if (!isSyncCurrent(context, preferences, registration, session.sessionGeneration)) {
            EventTracker.track(
                "jpush_token_sync_skipped",
                mapOf("reason" to "session_superseded_before_request")
            )
            if (AuthSessionCoordinator.isBoundSession(null)) {
                Thread { syncToken(context) }.start()
            }
            return
        }

        val body = JSONObject().apply {
            put("platform", registration.platform)
            put("token", registration.token)
            put("environment", registration.environment)
            put("app_version", registration.appVersion)
            put("device_id", registration.deviceId)
            put("permission", registration.permission)
        }

        val connection = URL("https://push-api.example/push/devices/register")
            .openConnection() as HttpURLConnection

        try {
            connection.apply {
                // Redirects are not followed, so a 3xx reply falls outside 200..299 and is
                // reported as a failure.
                instanceFollowRedirects = false
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                setRequestProperty("X-Client-Platform", "android")
                setRequestProperty("X-App-Version", "0.6.1")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 10_000
            }

            // use closes the stream after writing, before responseCode is read.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }

            val status = connection.responseCode
            // cachedSession is left unchanged, so a later ensureSynced call sees a mismatch and
            // starts another sync.
            if (status !in 200..299) {
                EventTracker.track(
                    "jpush_token_sync_failed",
                    mapOf("status" to status.toString())
                )
                return
            }

            // The server may have accepted a registration for a session that ended during the
            // request. It is not cached, so a later check triggers a resync.
            if (!isSyncCurrent(context, preferences, registration, session.sessionGeneration)) {
                EventTracker.track(
                    "jpush_token_sync_skipped",
                    mapOf("reason" to "session_superseded_after_request")
                )
                if (AuthSessionCoordinator.isBoundSession(null)) {
                    Thread { syncToken(context) }.start()
                }
                return
            }

            synchronized(lock) {
                cachedSession = SyncRecord(session.sessionGeneration, registration)
            }

            EventTracker.track("jpush_token_synced", emptyMap<String, Any?>())
        } catch (e: IOException) {
            EventTracker.track(
                "jpush_token_sync_failed",
                mapOf("reason" to "network_error", "detail" to (e.message ?: "unknown"))
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Starts a sync thread only when the cached record does not match the current session or
     * registration. No HTTP request is made on the calling thread, though resolveRegistrationId
     * may query the SDK.
     */
    @JvmStatic
    fun ensureSynced(context: Context) {
        val session = AuthSessionCoordinator.currentSessionId()
        if (!AuthSessionCoordinator.isBoundSession(session)) {
            EventTracker.track(
                "jpush_ensure_synced_skip",
                mapOf("reason" to "integrity_not_bound")
            )
            return
        }

        val preferences = context.getSharedPreferences(
            "jpush_token_prefs",
            Context.MODE_PRIVATE
        )

        val registrationId = resolveRegistrationId(
            context,
            preferences
        )
        if (registrationId.isNullOrBlank()) {
            EventTracker.track(
                "jpush_ensure_synced_skip",
                mapOf("reason" to "registration_id_unavailable")
            )
            return
        }

        val registration = buildRegistration(
            context,
            preferences,
            registrationId
        )

        val cached = synchronized(lock) { cachedSession }

        // If the first condition is false, cached is non-null, so cached.registration needs no
        // null check.
        if (cached?.sessionId != session ||
            !AuthSessionCoordinator.isBoundSession(session) ||
            cached.registration != registration
        ) {
            Thread { syncToken(context) }.start()
        }
    }

    /**
     * Read-only against the SDK: it returns false until an id is stored, although
     * buildRegistration may still write a new device_id.
     */
    @JvmStatic
    fun isSynced(context: Context): Boolean {
        val preferences = context.getSharedPreferences(
            "jpush_token_prefs",
            Context.MODE_PRIVATE
        )

        val currentRegistrationId = preferences
            .getString("registration_id", null)
            ?.trim()

        if (currentRegistrationId.isNullOrBlank()) {
            return false
        }

        val session = AuthSessionCoordinator.currentSessionId()
        val registration = buildRegistration(
            context,
            preferences,
            currentRegistrationId
        )

        val cached = synchronized(lock) { cachedSession }

        return cached?.sessionId == session &&
            AuthSessionCoordinator.isBoundSession(session) &&
            cached.registration == registration
    }
}
