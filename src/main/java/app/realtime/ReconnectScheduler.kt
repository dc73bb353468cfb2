/*
 * Logs a scheduled reconnect and waits `left` ms. It then grows the shared nextDelayMs by
 * backoffFactor under its lock and calls lock with append.
 */
package app.realtime

import app.bridge.EventTracker
import kotlinx.coroutines.delay

internal class ReconnectScheduler(
    private val append: String,
    private val left: Long,
    private val backoffFactor: ReconnectScheduler2,
    private val lock: (String) -> Unit
) {
    suspend operator fun invoke() {
        EventTracker.track(
            "realtime_reconnect_scheduled",
            mapOf(
                "reason" to append,
                "backoff_ms" to left
            )
        )
        delay(left)
        synchronized(backoffFactor.lock) {
            // For example, 2,000 ms with a factor of 2 becomes 4,000, capped at maxDelayMs.
            backoffFactor.nextDelayMs = (backoffFactor.nextDelayMs * backoffFactor.backoffFactor).toLong()
                .coerceAtMost(backoffFactor.maxDelayMs)
        }
        lock(append)
    }
}
