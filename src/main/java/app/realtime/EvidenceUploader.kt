package app.realtime

import android.content.Context
import app.bridge.BridgeRunnable2
import app.bridge.EventTracker
import app.auth.SessionRefresher
import app.webview2.NamedThreadFactory
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

object EvidenceUploader {

    /**
     * One thread runs the uploads one at a time, in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(8))

    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var client: SessionRefresher? = null
    @JvmField @Volatile var initialized = false

    /**
     * This does nothing until appContext is set. The checks run in order: the override, then
     * disabled_until_ms, then the minimum interval. Only a request that passes all three is
     * queued.
     */
    @JvmStatic
    fun maybeUpload(trigger: String?, channel: String, sessionId: String, reason: String) {
        val context = appContext ?: return
        val prefs = context.getSharedPreferences("realtime_evidence_uploader", Context.MODE_PRIVATE)

        // 开关（默认开）：override=="0"→跳过；否则走原频控链。
        val override = prefs.getString("enabled_override", "").orEmpty().trim()
        if (override == "0") {
            logSkipped(trigger, channel, sessionId, reason, "skip_disabled_override", null)
            return
        }
        val now = System.currentTimeMillis()
        val cooldownUntil = prefs.getLong("disabled_until_ms", 0L)
        if (cooldownUntil > now) {
            logSkipped(trigger, channel, sessionId, reason, "skip_cooldown", cooldownUntil - now)
            return
        }
        val last = prefs.getLong("last_upload_at_ms", 0L)
        // The default interval is 6 h = 21,600,000 ms. A negative stored value counts as 0.
        val minInterval = max(0L, prefs.getLong("min_interval_ms", 6 * 60 * 60 * 1000L))
        // last = 0 means there has been no upload yet. For example, an upload 2 h ago with the
        // default interval skips with 14,400,000 ms remaining. If the clock goes back, now - last
        // is negative and the request also skips.
        if (last > 0L && now - last < minInterval) {
            logSkipped(trigger, channel, sessionId, reason, "skip_min_interval", minInterval - (now - last))
            return
        }
        // last_upload_at_ms is not updated here.
        executor.execute(BridgeRunnable2(context, trigger, channel, sessionId, reason, 1))
    }

    @JvmStatic
    fun requestPresignedUrl(
        token: String,
        filename: String,
        diagnosticReason: String,
        size: Long,
    ): PreSignResponse {
        val baseUrl = "https://uploads.example".trim()
        if (baseUrl.isBlank()) return PreSignResponse(false, null, null, 0, "base_url_missing", 0L, 0)
        val normalizedBaseUrl = baseUrl.lowercase()
        // Only https is accepted. Lowercasing is used just for this check, and the endpoint keeps
        // the original text.
        if (!normalizedBaseUrl.startsWith("https://")) return PreSignResponse(false, null, null, 0, "base_url_invalid", 0L, 0)

        val endpoint = URL("${baseUrl.trimEnd('/')}/storage/pre-sign")
        val body = JSONObject()
            .put("purpose", "realtime_evidence")
            .put("mime", "application/zip")
            .put("size", size.coerceAtLeast(1L))
            .put("filename", filename)
            .put("diagnostic_reason", diagnosticReason)
            .put("diagnostic_schema_version", "v2")
            .toString()

        return try {
            val conn = endpoint.openConnection() as HttpURLConnection
            // A 3xx response comes back as a non-2xx status instead of being followed.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Client-Platform", "android")

            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val status = conn.responseCode
            // Only the seconds form is used, e.g. "30" becomes 30,000 ms. A date form or bad value
            // gives 0. The value is reported only for a 429.
            val retryAfterMs = conn.getHeaderField("Retry-After")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.toLongOrNull()
                ?.coerceAtLeast(0L)
                ?.times(1000L)
                ?: 0L
            // errorStream can be null, which gives empty text.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            conn.disconnect()

            if (status !in 200..299) {
                // The server's "code" is used when the error body is JSON with a non-blank code.
                // Otherwise it is null.
                val preSignKnownCode = try {
                    JSONObject(responseText).optString("code").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                }
                PreSignResponse(
                    false,
                    null,
                    null,
                    status,
                    preSignKnownCode,
                    if (status == 429) retryAfterMs else 0L,
                    0,
                )
            } else {
                // A 2xx body that is not JSON throws and ends as io_error.
                val json = JSONObject(responseText)
                val uploadUrl = json.optString("upload_url")
                val objectKey = json.optString("object_key")
                // optString gives "" for a missing field, so missing and blank fields are treated
                // the same.
                if (uploadUrl.isBlank() || objectKey.isBlank()) {
                    return PreSignResponse(false, null, null, status, "missing_fields", 0L, 0)
                }
                PreSignResponse(
                    true,
                    uploadUrl,
                    objectKey,
                    status,
                    null,
                    0L,
                    0,
                )
            }
        } catch (e: Exception) {
            // Any exception, including a malformed URL or a timeout, maps to io_error with
            // httpCode 0.
            PreSignResponse(false, null, null, 0, "io_error", 0L, 0)
        }
    }

    /**
     * ack reason 归一：转小写，非 `[a-z0-9_]` 的字符替换为下划线并去掉首尾下划线；为空时返回 `unknown`，
     * 已知值归为 ack_no_handler / ack_error，其余原样返回。
     */
    @JvmStatic
    fun classifyAckReason(raw: String): String {
        // For example, " Post-Failed " gives "post_failed", which becomes "ack_error". "!!!" gives
        // "unknown".
        val sanitized = raw.trim().lowercase()
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
        if (sanitized.isEmpty()) return "unknown"
        return when (sanitized) {
            "no_handler", "empty", "no_targets" -> "ack_no_handler"
            "err", "post_failed", "exception", "bad_json" -> "ack_error"
            else -> sanitized
        }
    }

    fun logSkipped(
        trigger: String?,
        channel: String?,
        sessionId: String?,
        reason: String?,
        uploadStatus: String?,
        cooldownMs: Long?,
    ) {
        val payload = mutableMapOf<String, Any?>(
            "trigger" to trigger,
            "channel" to channel,
            "session_id" to sessionId,
            "reason" to reason,
            "upload_status" to uploadStatus,
        )
        // cooldown_ms is only included when it is positive.
        cooldownMs?.takeIf { it > 0L }?.let { payload["cooldown_ms"] = it }
        EventTracker.track("realtime_evidence_upload_skipped", payload)
    }
}
