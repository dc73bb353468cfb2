/*
 * After a 30-second wait, asks the owner every 30 seconds to reconnect if idle. It stops once a
 * reconnect happens, or when the owner stops running, disconnects or suppresses idle checks.
 */
package app.realtime

import kotlinx.coroutines.delay

internal class IdleWatchdog(
    private val scope: RealtimeConnectionManager
) {
    suspend operator fun invoke() {
        delay(30_000L)
        while (!scope.reconnectIfIdle("idle_stale_watchdog")) {
            val shouldRun = synchronized(scope.lock) {
                scope.running && scope.connected && !scope.idleCheckSuppressed
            }
            if (!shouldRun) {
                break
            }
            delay(30_000L)
        }
    }
}
