/*
 * Shows message notifications on a single high-importance channel, after first removing legacy
 * channels. showNotification checks permission, then skips when the user is in the foreground on
 * the same session's chat page. Otherwise it derives a per-session notification id, calls
 * ensureChannel, and posts a notification that opens MainActivity with the session id. Every skip
 * or show is reported to EventTracker or HashUtil.
 */
package app.realtime

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.bridge.EventTracker
import app.util.HashUtil
import com.solmerel.isle.MainActivity
import com.solmerel.isle.R

/**
 * 实时消息通知：维护通知渠道并展示推送通知。
 */
class RealtimeNotifier2(val ctx: Context) {

    val SENDER_MAP: Map<String, String> = mapOf(
        "xiaoli" to "小黎", "xiaoshidi" to "小师弟",
        "xinger" to "星儿", "chenye" to "陆沉野",
        "system-assistant" to "系统助手",
    )

    /**
     * 删除旧版渠道，并在 v3 渠道不存在时创建它。
     */
    fun ensureChannel() {
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every call, including each showNotification, so legacy channels stay removed.
        for ( it in LEGACY_CHANNEL_IDS) {
            try {
                manager.deleteNotificationChannel(it)

            } catch ( e: Exception) {

                // 删除失败忽略，不影响 v3 创建。
            }
        }
        // An existing channel is left as is; Android ignores later changes to sound or importance
        // on a created channel, so changing them needs a new channel id.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        // The sound comes from the raw resource packaged with the app, addressed by its resource
        // id.
        val soundUri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.msg_notification}")

        val channel = NotificationChannel(CHANNEL_ID, "消息提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "接收 AI 助手的消息通知"
            enableVibration(true)
            enableLights(true)
            setSound(soundUri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * 展示一条推送通知。
     *
     * 跳过条件（按优先级）：
     * 1. 通知未授权（通知总开关 + 系统权限）—— realtime_notification_skipped {reason: permission_denied}
     * 2. MainActivity 在前台且当前 URL 为该 sessionId 的聊天页 —— realtime_notification_suppressed {session_id}
     * 3. 正常展示 —— realtime_notification_shown {}
     *
     * 返 true 表示通知已展示；false = 跳过。
     */
    fun showNotification(
        title: String,
        content: String,
        sessionId: String?,
        senderId: String?,
    ): Boolean {
        // 1. 权限
        //    1a. 系统通知总开关
        //    1b. Android 13+ 的 POST_NOTIFICATIONS 运行时权限
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled() ||
            (Build.VERSION.SDK_INT >= 33 &&
             ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                 != PackageManager.PERMISSION_GRANTED)) {

            HashUtil.logEvent("reason", "permission_denied", "realtime_notification_skipped")
            return false
        }

        //    2. 前台且正在查看同一会话的聊天页时不弹通知
        val suppress = MainActivity.isActivityForeground && sessionId != null &&
                        !sessionId.isNullOrBlank()
        if (suppress) {
            // Example: a current URL with path /app/chats/abc/ gives abc, while /app/chats/abc/msg
            // or a path outside the prefix gives null, which never equals a session id.
            val result = MainActivity.currentUrl?.let { url ->
                val path = try { Uri.parse(url).path } catch (e: Exception) { null }
                if (path != null && path.startsWith(CHAT_PATH_PREFIX)) {
                    path.removePrefix(CHAT_PATH_PREFIX).trimEnd('/').takeIf { it.isNotBlank() && !it.contains('/') }
                } else null
            }
            // A null result from a missing or unparsable URL counts as no match, so the
            // notification is shown.
            val matched = result == sessionId
            EventTracker.track("realtime_suppress_check", mapOf("result" to (if (matched) "url_match" else "not_suppressed"), "session_id" to sessionId, "url_session" to (result ?: "null")))
            if (matched) {

                HashUtil.logEvent("session_id", sessionId, "realtime_notification_suppressed")
                return false
            }
        }

        // 4. 解析 notif id（按 sessionId / senderId / 默认）
        val key = sessionId?.trim()?.takeIf { it.isNotBlank() }
            ?: senderId?.trim()?.takeIf { it.isNotBlank() }
        // The id falls in 3002..4001: the hash is masked non-negative and reduced mod 1000. The
        // same session replaces its earlier notification, different keys can collide, and no key
        // uses 3002. 3001 stays with the ongoing-call notification.
        val notifyId = if (key != null) NOTIF_BASE + (key.hashCode() and 0x7FFFFFFF) % 1000 else NOTIF_BASE
        // On Android 8 and later the channel must exist before posting, or the notification is
        // dropped.
        ensureChannel()

        // 5. 构建 PendingIntent
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one; NEW_TASK is needed because ctx need not be an Activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            if (!sessionId.isNullOrBlank()) putExtra("session_id", sessionId)
        }
            // Using notifyId as the request code keeps the PendingIntents of different sessions
            // apart; UPDATE_CURRENT swaps in the newest session_id extra when two keys share an
            // id.
            val pi = PendingIntent.getActivity(ctx, notifyId, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)

        // 6. 用户在应用内关闭通知声音时静默展示
        val prefs = ctx.getSharedPreferences("sound_prefs", Context.MODE_PRIVATE)
        // The mute preference silences this notification only and leaves the channel sound as
        // configured.
        if (prefs.getBoolean("notification_sound_muted", false)) {
            notification.setSilent(true)
        }

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        mgr.notify(notifyId, notification.build())
        EventTracker.track("realtime_notification_shown", emptyMap<String, Any?>())
        return true
    }

    companion object {
        private const val CHANNEL_ID = "realtime_messages_v3"
        /** 旧版渠道 id，ensureChannel() 时逐个删除。 */
        @JvmField
        val LEGACY_CHANNEL_IDS = listOf("realtime_updates", "realtime_messages_v2")
        private const val NOTIF_BASE = 3002
        /**
         * Only the path is compared, so the scheme, host and query of the current URL do not
         * matter.
         */
        private const val CHAT_PATH_PREFIX = "/app/chats/"
    }
}
