/*
 * Finishes a heartbeat timeout that HeartbeatWatchdog has flagged. After confirmTimeoutMs it acts
 * only if the shared confirmed flag is still set. It then records the event, tears the socket down
 * and reconnects.
 */
package app.realtime

import app.bridge.EventTracker
import kotlinx.coroutines.delay

// 心跳疑似超时后的确认任务：等待 confirmTimeoutMs，到点时仍处于疑似状态则上报超时、断开并重建连接。
internal class HeartbeatTimeoutJob(
    private val state: HeartbeatMonitor,
    private val sessionId: String,
    private val gapMs: Long,
) {
    suspend fun run() {
        delay(state.confirmTimeoutMs)
        if (state.confirmed) {
            state.confirmed = false
            // With no timer the flag is still cleared, and the job ends without touching the
            // connection.
            val callback = state.heartbeatTimer ?: return
            val client = callback.target as RealtimeChatClient
            EventTracker.track("realtime_chat_heartbeat_timeout", mapOf("session_id" to sessionId, "gap_ms" to gapMs))
            EventTracker.track("realtime_chat_heartbeat_killed", mapOf("session_id" to sessionId, "gap_ms" to gapMs))
            SnapshotStore.recordSnapshot("heartbeat_timeout", "chat", mapOf("gap_ms" to gapMs), sessionId)
            EvidenceUploader.maybeUpload("chat_heartbeat_timeout", "chat", sessionId, "heartbeat_timeout")
            client.closeSocket()
            (client.listener as RealtimeChatListener).onDisconnected("heartbeat_timeout")
            client.reconnectBackoff.reset()
            // Zero makes HeartbeatWatchdog count silence as 0 until a heartbeat arrives, so the
            // new connection is not flagged at once.
            client.heartbeat.lastHeartbeatMs = 0L
            synchronized(client.lock) {
                client.connected = false
            }
            client.reconnect()
        }
    }
}
