/*
 * Polls the shared HeartbeatMonitor every pingIntervalMs while isActive holds. The first time
 * silence reaches timeoutMs, it sets confirmed, launches one HeartbeatTimeoutJob in state.scope
 * and stops polling.
 */
package app.realtime

import app.bridge.EventTracker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 心跳看门狗：每 pingIntervalMs 检查一次心跳静默时长，超过 timeoutMs 即标记为疑似并启动确认任务（HeartbeatTimeoutJob）。
internal class HeartbeatWatchdog(
    private val state: HeartbeatMonitor,
    private val isActive: () -> Boolean,
    private val sessionId: String,
) {
  suspend fun run() {
        delay(state.pingIntervalMs)
        while (isActive.invoke()) {
            // 尚未收到过心跳时以当前时间为起点，静默时长记为 0
            val sinceRaw = if (state.lastHeartbeatMs > 0L) state.lastHeartbeatMs else System.currentTimeMillis()
            // Example: a last heartbeat at 10000 and a current time of 25000 give 15000; a clock
            // that moved backwards gives 0 rather than a negative gap.
            val silence = (System.currentTimeMillis() - sinceRaw).coerceAtLeast(0L)
            if (silence >= state.timeoutMs) {
                val sid = sessionId
                if (!state.confirmed) {
                    state.confirmed = true
                    EventTracker.track("realtime_chat_heartbeat_suspect", mapOf("session_id" to sid, "gap_ms" to silence))
                    val confirmJob = state.scope.launch { HeartbeatTimeoutJob(state, sid, silence).run() }
                    state.timeoutJob = confirmJob
                }
                // The loop ends at the first timeout, even when a confirm job was already pending.
                return
            }
            delay(state.pingIntervalMs)
        }
    }
}
