/*
 * Fetches a stream token for the notifications channel and acts on the outcome for one connection
 * generation. The fetch runs on the IO dispatcher, and a result for a superseded generation is
 * dropped. A failure clears the connecting flag, then either records a terminal auth code with no
 * retry or schedules a retry whose delay depends on the error. A success clears any terminal code
 * and replaces the open stream call with a new server-sent events request carrying the token. Its
 * listener is bound to this generation.
 */
package app.realtime

import app.bridge.EventTracker
import app.util.HashUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.sse.EventSources

internal class TokenIssueHandler(
    private val owner: RealtimeConnectionManager,
    private val streamKey: String,
    private val generation: Long
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            SseTokenFetch(
                owner.tokenClient as SseTokenClient,
                "notifications",
                "notifications",
                streamKey
            ).fetch()
        }

        // This is checked after the fetch because the owner may have moved to a newer generation
        // while it ran, and acting then would touch the newer connection.
        if (!RealtimeConnectionManager.isCurrentGeneration(owner, generation)) return
        when (result) {
            is SseTokenFailed -> {
                synchronized(owner.lock) { owner.connecting = false }
                val error = result.error
                // A non-blank resolved code is treated as terminal: it is stored on the owner and
                // no retry is scheduled here.
                if (!error.resolveCode().isNullOrBlank()) {
                    synchronized(owner.lock) { owner.terminalAuthCode = error.resolveCode() }
                    EventTracker.track(
                        "realtime_token_terminal",
                        mapOf(
                            "channel" to "notifications",
                            "auth_code" to error.resolveCode(),
                            "http_code" to (error.code ?: 0),
                            "server_code" to (error.serverCode ?: ""),
                            "reason" to error.message
                        )
                    )
                } else {
                    EventTracker.track(
                        "realtime_token_error",
                        mapOf(
                            "channel" to "notifications",
                            "reason" to error.message,
                            "http_code" to (error.code ?: 0),
                            "retryable" to error.retryable,
                            "auth_code" to (error.authCode ?: ""),
                            "server_code" to (error.serverCode ?: "")
                        )
                    )
                    val retryAfterMs = error.retryAfterMs
                    // A positive retryAfterMs takes precedence over backoff: for example, 5,000
                    // retries after exactly 5,000 ms.
                    if (retryAfterMs != null && retryAfterMs > 0L) {
                        owner.retry("token_error_retry_after", retryAfterMs)
                    } else if (!error.retryable) {
                        // A non-retryable error waits the scheduler's current next delay, but
                        // never less than 60,000 ms, so a nextDelayMs of 8,000 still gives 60,000.
                        val minBackoffMs = synchronized(owner.reconnectScheduler.lock) {
                            owner.reconnectScheduler.nextDelayMs
                        }.coerceAtLeast(60_000L)
                        EventTracker.track(
                            "realtime_notifications_retry_non_retryable",
                            mapOf(
                                "reason" to error.message,
                                "backoff_ms" to minBackoffMs
                            )
                        )
                        owner.retry("token_error_non_retryable", minBackoffMs)
                    } else {
                        // A null delay leaves the choice of wait to retry.
                        owner.retry("token_error", null)
                    }
                }
            }
            is SseTokenIssued -> {
                // The terminal code is read and cleared in one locked step, so only one caller
                // sees it and logs the unblock.
                val priorTerminal = synchronized(owner.lock) {
                    val current = owner.terminalAuthCode
                    owner.terminalAuthCode = null
                    current
                }
                if (!priorTerminal.isNullOrBlank()) {
                    EventTracker.track(
                        "realtime_notifications_terminal_unblocked",
                        mapOf(
                            "auth_code" to priorTerminal,
                            "source" to "token_issue_success"
                        )
                    )
                }
                HashUtil.trackEvent(
                    "channel",
                    "notifications",
                    "realtime_token_renew"
                )
                val token = result.issued.token
                val binding = SessionBinding(owner, generation)
                val client = owner.notificationsClient as SseRequestFactory
                // Close any stream still open before opening a new one
                client.pendingCall?.cancel()
                client.pendingCall = null
                val registry = client.settings
                // Removing the channel's key from seenEvents starts the new stream without the
                // previous stream's dedup record.
                val key = SseDedupStore.recentKey("notifications", "notifications")
                synchronized(registry.lock) {
                    registry.seenEvents.remove(key)
                }
                val url = "https://api.example".trimEnd('/').toHttpUrl().newBuilder()
                    .addPathSegment("notifications")
                    .addPathSegment("stream")
                    .build()
                // Bearer token auth, an event-stream Accept header and no-cache request an
                // uncached server-sent events response.
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Cache-Control", "no-cache")
                    .build()
                // The new call is stored on the client, so a later token renewal or heartbeat
                // timeout can cancel it.
                client.pendingCall = EventSources.createFactory(client.httpClient)
                    .newEventSource(request, RealtimeEventSourceListener(binding, 1, client))
            }
        }
    }
}
