/*
 * Watches a live notifications stream for silence while idle checking is suppressed, and forces a
 * reconnect when the silence lasts too long. After a first 30-second wait it polls every 30
 * seconds while the owner's generation is current. Each poll reads the owner's fields together
 * under owner.lock. When the gap since streamStartMs reaches 360,000 ms, it either tears the
 * stream down and retries or logs the stall as ignored.
 */
package app.realtime

import android.os.SystemClock
import app.bridge.EventTracker
import kotlinx.coroutines.delay

internal class HeartbeatWatchdog2(
    private val owner: RealtimeConnectionManager,
    private val generation: Long
) {
    suspend operator fun invoke() {
        delay(30_000L)
        while (RealtimeConnectionManager.isCurrentGeneration(owner, generation)) {
            var connected = false
            var idleCheckSuppressed = false
            var lastSeen = 0L
            var ownerState: ConnectionState2? = null
            var attachCount = 0L
            var expectedAttempts = 0L
            synchronized(owner.lock) {
                connected = owner.connected
                idleCheckSuppressed = owner.idleCheckSuppressed
                lastSeen = owner.streamStartMs
                ownerState = owner.state
                attachCount = owner.attachCount
                expectedAttempts = owner.attempts
            }
            // The loop ends as soon as the stream is disconnected, idle checking is back on, the
            // owner state changes, or attempts differs from attachCount.
            if (!connected || !idleCheckSuppressed || ownerState != ConnectionState2.FOREGROUND_OWNED || expectedAttempts != attachCount) break

            val now = SystemClock.uptimeMillis()
            // A missing start time counts as now, which gives a gap of 0 instead of a stale
            // stream, and a negative gap is clamped to 0.
            if (lastSeen <= 0L) lastSeen = now
            val stale = (now - lastSeen).coerceAtLeast(0L)
            // Example: streamStartMs 1,000,000 and now 1,400,000 give a 400,000 ms gap, which is
            // past the threshold.
            if (stale >= 360_000L) {
                var nowConnected = false
                var nowSuppressed = false
                var nowOwnerState: ConnectionState2? = null
                var currentAttachCount = 0L
                var currentAttempts = 0L
                var webViewAttached = false
                // The state is read again so the timeout acts only if the same conditions still
                // hold at this point.
                synchronized(owner.lock) {
                    webViewAttached = owner.webViewAttached
                    nowOwnerState = owner.state
                    nowConnected = owner.connected
                    nowSuppressed = owner.idleCheckSuppressed
                    currentAttachCount = owner.attachCount
                    currentAttempts = owner.attempts
                }
                if (nowConnected && nowSuppressed && nowOwnerState == ConnectionState2.FOREGROUND_OWNED && currentAttempts == currentAttachCount) {
                    EventTracker.track(
                        "realtime_notifications_heartbeat_timeout",
                        mapOf(
                            "gap_ms" to stale,
                            "webview_attached" to webViewAttached.toString(),
                            "owner_state" to nowOwnerState?.label.orEmpty()
                        )
                    )
                    EvidenceUploader.maybeUpload(
                        "notifications_heartbeat_timeout",
                        "notifications",
                        "notifications",
                        "heartbeat_timeout"
                    )
                    // Teardown cancels and forgets the open stream call and resets the backoff
                    // before a retry in 1,000 ms.
                    owner.resetConnectionState()
                    owner.cancelIdleJob()
                    val client = owner.notificationsClient as SseRequestFactory
                    client.pendingCall?.cancel()
                    client.pendingCall = null
                    owner.reconnectScheduler.resetDelay()
                    owner.retry("heartbeat_timeout", 1_000L)
                } else {
                    EventTracker.track(
                        "realtime_notifications_stall_ignored",
                        mapOf(
                            "gap_ms" to stale,
                            "owner_state" to nowOwnerState?.label.orEmpty(),
                            "webview_attached" to webViewAttached.toString()
                        )
                    )
                }
                // The watchdog returns after either outcome, so one run handles at most one stall.
                return
            }
            delay(30_000L)
        }
    }
}
