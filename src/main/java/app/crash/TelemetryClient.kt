/*
 * Turns an event name and a property map into a JSON telemetry payload and posts it to an HTTPS
 * endpoint. Both public entry points reject a blank or non-https endpoint and a blank event name,
 * then call buildPayload and postPayload in that order. buildPayload adds device fields, keeps
 * only properties allowed for the Stability bucket and event, and for integrity events forces
 * values into fixed vocabularies. postPayload serializes the payload once and, for events in
 * signedEvents, asks RequestSigner for headers over those exact bytes. getOrCreateDeviceId keeps
 * one device id in both the "telemetry" and "android_integrity" preference files.
 */
package app.crash

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.integrity.RequestSigner
import com.ralnevan.lite.AppSupport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * HTTP client that posts telemetry events as JSON to the configured HTTPS endpoint.
 *
 * Event properties are filtered through a per-bucket key allowlist before sending.
 * Events in [signedEvents] additionally carry signature headers.
 */
internal class TelemetryClient(
    private val context: Context,
    private val endpoint: String,
    private val signer: RequestSigner,
    private val policy: TelemetryPolicy = MemorySampler.INSTANCE,
) {
    /**
     * In the code shown, this file holds only the mirrored device_id that getOrCreateDeviceId
     * reads and writes.
     */
    private val prefs = context.getSharedPreferences("telemetry", Context.MODE_PRIVATE)

    /** Fire-and-forget: builds the payload and posts it on a new thread. */
    fun sendInBackground(
        stability: Stability,
        event: String,
        properties: Map<String, Any?>,
    ) {
        if (endpoint.isBlank() || !endpoint.startsWith("https://") || event.isBlank()) return
        // The payload is built on the calling thread, so its timestamp and network_type describe
        // the moment of the call, not the moment the thread sends it.
        val payload = buildPayload(stability, event, properties, null)
        // Each call starts its own new thread. postPayload's Boolean result is discarded, and
        // nothing retries a failed send, so a failure only shows in the log line inside
        // postPayload.
        Thread {
            postPayload(event, payload)
        }.start()
    }

    /** Posts synchronously; returns whether the server answered with a 2xx code. */
    fun sendBlocking(
        stability: Stability,
        event: String,
        properties: Map<String, Any?>,
    ): Boolean {
        // This guard returns the same false as a transport failure or a non-2xx reply, so a caller
        // cannot tell rejected input from a failed send.
        if (endpoint.isBlank() || !endpoint.startsWith("https://") || event.isBlank()) return false
        val payload = buildPayload(stability, event, properties, null)
        // Connecting, writing and reading the response all run on the caller's thread and can take
        // up to both 15 s timeouts, so the caller must be on a thread that is allowed to block on
        // network I/O.
        return postPayload(event, payload)
    }

    // ──── internals ────

    private fun buildPayload(
        stability: Stability,
        event: String,
        properties: Map<String, Any?>,
        uidHash: String?,
    ): JSONObject {
        // Top-level fields sit next to a nested "properties" object. platform and app_version are
        // written at both levels.
        val payload = JSONObject()
        payload.put("bucket", stability.label)
        payload.put("event", event)
        // Instant.toString gives ISO-8601 text in UTC with a trailing Z.
        payload.put("timestamp", Instant.now().toString())

        // Every payload reads both preference files and may write to them.
        payload.put("device_id", getOrCreateDeviceId())

        // Both public entry points pass null here, so uid_hash is absent from the payloads they
        // build. A null or blank hash leaves the key out rather than sending an empty value.
        if (!uidHash.isNullOrBlank()) {
            payload.put("uid_hash", uidHash)
        }

        payload.put("platform", "android")
        // The same literal version string is written into props further down, so the two must be
        // changed together.
        payload.put("app_version", "0.6.1")
        payload.put("os_version", Build.VERSION.RELEASE ?: "")
        payload.put("device_model", Build.MODEL ?: "")

        // Cases: no ConnectivityManager gives "unknown"; no active network gives "none"; an active
        // network without capabilities gives "unknown"; otherwise the first transport found, in
        // the order below, wins.
        payload.put(
            "network_type",
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { cm ->
                val active = cm.activeNetwork ?: return@let "none"
                val caps = cm.getNetworkCapabilities(active) ?: return@let "unknown"
                // The order decides ties: a network that reports both Wi-Fi and cellular transport
                // is labelled "wifi", and one with none of the three transports is labelled
                // "other".
                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            } ?: "unknown",
        )

        // Each bucket keeps only the keys on its own allowlist; everything else is dropped.
        val props = when (stability) {
            // Within SECURITY, the five names in integrityEvents use the short bridgeKeys list,
            // and every other event uses securityKeys.
            Stability.SECURITY ->
                if (event in integrityEvents) AppSupport.filterToJson(bridgeKeys, properties) else AppSupport.filterToJson(securityKeys, properties)
            // PRODUCT uses one list for every event name; the event is not consulted.
            Stability.PRODUCT -> AppSupport.filterToJson(paymentKeys, properties)
            Stability.STABILITY -> {
                // An event with its own entry does not also get baseKeys. For example,
                // update_error keeps only its six keys, so a "stack" property sent with it is
                // dropped.
                val eventKeys = allowedKeysByEvent[event] ?: baseKeys
                // rtc_session_end sends short keys; rename them to their rtc_-prefixed names.
                val rawProps = if (event == "rtc_session_end") {
                    // Renaming works on a copy so that the caller's map is left untouched.
                    val prefixed = properties.toMutableMap()
                    // Remove-then-put means the short key's value wins. If both end_reason="a" and
                    // rtc_end_reason="b" arrive, the result is rtc_end_reason="a". A short key
                    // mapped to null is removed and no prefixed key is written.
                    rtcKeyAliases.forEach { (src, dst) ->
                        prefixed.remove(src)?.let { prefixed[dst] = it }
                    }
                    prefixed
                } else {
                    properties
                }
                // Filtering runs after renaming, so the prefixed names must be on the allowlist.
                // rtc_session_end has no entry in allowedKeysByEvent, so baseKeys is used, and it
                // lists them.
                val out = AppSupport.filterToJson(eventKeys, rawProps)
                // auth_code is only kept for the token-store-failure session suspension.
                if (event == "auth_session_clear") {
                    // optString reads a missing key as a non-matching value, so all three keys
                    // must be present with exactly these values. Otherwise only auth_code is
                    // removed and action and reason are still sent.
                    val stable =
                        out.optString("action") == "suspend_session" &&
                            out.optString("reason") == "token_store_failure" &&
                            out.optString("auth_code") == "AUTH_TOKEN_STORE_FAILED"
                    if (!stable) out.remove("auth_code")
                }
                out
            }
        }

        // Integrity events: values outside the known vocabularies are replaced or removed.
        if (stability == Stability.SECURITY && event in integrityEvents) {
            // These two values are set after filtering, so they replace anything the caller sent
            // and are present even when the caller omitted them.
            props.put("feature", "android_integrity")
            props.put("protocol_version", 2)
            // A status that is missing or not in integrityStatuses becomes "failed". The same rule
            // applied to reason below uses "unknown".
            val status = props.optString("status").takeIf { it in integrityStatuses } ?: "failed"
            props.put("status", status)
            val reason = props.optString("reason").takeIf { it in integrityReasons } ?: "unknown"
            props.put("reason", reason)
            // Worked example: " rooted,emulator,bogus,rooted" trims to rooted, emulator, bogus,
            // rooted; filtering drops bogus; distinct leaves rooted, emulator; sorting gives
            // "emulator,rooted". "none" is itself in the list, so "none,rooted" stays as it is.
            val safeSignals = props.optString("signal")
                .split(',')
                .map { it.trim() }
                .filter { it in integritySignals }
                .distinct()
                .sorted()
                .joinToString(",")
            // An input where no part is a known signal, including a missing signal key, is sent as
            // "none".
            props.put("signal", safeSignals.ifEmpty { "none" })
            // page falls back to "unknown" instead of being removed, so it is always present for
            // integrity events.
            props.put("page", props.optString("page").takeIf { it in integrityPages } ?: "unknown")
            // For action, stage, bridge_module and bridge_method, a missing or unlisted value
            // removes the key instead of replacing it. props.put returns the JSONObject and is
            // never null, so remove runs only when takeIf rejected the value.
            props.optString("action").takeIf { it in integrityActions }?.let { props.put("action", it) } ?: props.remove("action")
            props.optString("stage").takeIf { it in integrityStages }?.let { props.put("stage", it) } ?: props.remove("stage")
            props.optString("bridge_module").takeIf { it in bridgeModules }?.let { props.put("bridge_module", it) } ?: props.remove("bridge_module")
            props.optString("bridge_method").takeIf { it in bridgeMethods }?.let { props.put("bridge_method", it) } ?: props.remove("bridge_method")
        }

        // These are written after the allowlist step, so every bucket carries them and they
        // replace any caller-supplied value.
        props.put("platform", "android")
        props.put("app_version", "0.6.1")
        if (stability == Stability.SECURITY) {
            // version_code is a fixed number added only for the SECURITY bucket, on top of
            // whatever filtering let through.
            props.put("version_code", 34)
        }
        // props is nested as a JSONObject, not as a string.
        payload.put("properties", props)

        return payload
    }

    // The integrity prefs hold the leading device_id; the telemetry prefs mirror it.
    // Whichever store has an id seeds the other; if neither has one, a new UUID goes to both.
    private fun getOrCreateDeviceId(): String {
        // An id in the integrity file takes precedence over the telemetry copy. The mirror is
        // rewritten only when it differs, which avoids a preference write on every payload.
        val integrityPrefs = context.getSharedPreferences("android_integrity", Context.MODE_PRIVATE)
        val integrityId = integrityPrefs.getString("device_id", null)
        if (!integrityId.isNullOrBlank()) {
            if (prefs.getString("device_id", null) != integrityId) {
                prefs.edit().putString("device_id", integrityId).apply()
            }
            return integrityId
        }
        val telemetryId = prefs.getString("device_id", null)
        if (!telemetryId.isNullOrBlank()) {
            // Copying a telemetry-only id into the integrity file means later calls take the first
            // branch.
            integrityPrefs.edit().putString("device_id", telemetryId).apply()
            return telemetryId
        }
        // A random UUID is created only when neither file has a non-blank id, and the same value
        // is stored in both files.
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", newId).apply()
        integrityPrefs.edit().putString("device_id", newId).apply()
        return newId
    }

    private fun postPayload(
        event: String,
        payload: JSONObject,
    ): Boolean {
        // The body is serialized once. The same bytes are signed and written, so the signature
        // covers exactly what goes over the wire, and any change to the body after signing would
        // not be covered.
        val body = payload.toString()
        val bodyBytes = body.toByteArray(Charsets.UTF_8)

        // Signer headers are merged afterwards with putAll, so a signer header with the same name
        // as a default replaces it.
        val headers = mutableMapOf("Content-Type" to "application/json")

        headers["Accept"] = "application/json"
        headers["X-Client-Platform"] = "android"

        val isSigned = event in signedEvents
        if (isSigned) {
            // The method and path given to the signer are fixed strings and are not derived from
            // endpoint.
            headers.putAll(signer.signHeaders("POST", bodyBytes, "/telemetry/events"))
        }

        // The connection is kept outside the try so that finally can disconnect it even when a
        // later step throws.
        var connection: HttpURLConnection? = null
        return try {
            // A malformed endpoint makes URL throw MalformedURLException, which is an IOException
            // and so ends in the first catch.
            val url = URL(endpoint).openConnection() as HttpURLConnection
            connection = url
            // Redirects are not followed, so a 3xx comes back as the response code and counts as
            // failure.
            url.instanceFollowRedirects = false
            url.requestMethod = "POST"
            // Connect and read each have 15 s, so a slow server can hold the call for about 30 s
            // plus the time to write the body.
            url.connectTimeout = 15000
            url.readTimeout = 15000
            url.doOutput = true
            headers.forEach { (key, value) -> url.setRequestProperty(key, value) }
            // use closes the request stream after the single write. The body bytes are sent as
            // they are, with no compression or chunking set.
            url.outputStream.use { it.write(bodyBytes) }
            val responseCode = url.responseCode
            // Only the status line decides the result: 200 or 204 give true, while 304, 404 or 500
            // give false. The response body is never read.
            responseCode in 200..299
        } catch (e: IOException) {
            // Transport failures cannot reach the backend, so leave a local log line.
            android.util.Log.w("TelemetryClient", "Telemetry transport failed", e)
            // IOException covers connect, write and timeout failures; each makes the method return
            // false instead of throwing.
            false
        } catch (e: RuntimeException) {
            // Unchecked exceptions from the connection steps are logged with the same message and
            // also return false, so neither kind reaches the caller.
            android.util.Log.w("TelemetryClient", "Telemetry transport failed", e)
            false
        } finally {
            // Disconnecting in finally closes the connection on success and failure alike.
            connection?.disconnect()
        }
    }

    companion object {
        @JvmField @Volatile var instance: TelemetryClient? = null

        // Short rtc_session_end keys and the prefixed names they are sent under.
        @JvmField val rtcKeyAliases =
            mapOf(
                "end_reason" to "rtc_end_reason",
                "turn_controller_mode" to "rtc_turn_controller_mode",
                "first_remote_audio_seen" to "rtc_first_remote_audio_seen",
                "network_quality_bad_count" to "rtc_network_quality_bad_count",
                "recoverable_error_count" to "rtc_recoverable_error_count",
                "fatal_error_code" to "rtc_error_code",
            )

        // Default allowlist for the SILENCE bucket when the event has no own entry in allowedKeysByEvent.
        private val baseKeys =
            setOf(
                "stack",
                "error_class",
                "error_message",
                "app_version",
                "os_version",
                "device_model",
                "rom",
                "network_type",
                "cpu_abi",
                "memory_mb",
                "disk_free_mb",
                "cold_start_ms",
                "action",
                "reason",
                "channel",
                "session_id",
                "backoff_ms",
                "cursor",
                "buffer_size",
                "http_code",
                "cooldown_ms",
                "retryable",
                "auth_code",
                "server_code",
                "should_clear",
                "latency_ms",
                "etag_hit",
                "etag_present",
                "kind",
                "event_type",
                "event_id",
                "has_id",
                "data_len",
                "success",
                "ack_result",
                "ack_status",
                "ack_code",
                "ack_latency_ms",
                "attempt",
                "dropped",
                "page_ready",
                "handler_ready",
                "webview_alive",
                "inflight_type",
                "inflight_has_id",
                "inflight_id",
                "inflight_age_ms",
                "probe_age_ms",
                "gap_ms",
                "received_event_id",
                "delivered_event_id",
                "received_last_event_id",
                "delivered_last_event_id",
                "received_to_delivered_gap",
                "received_count",
                "delivered_count",
                "ack_fail_streak",
                "last_ack_result",
                "last_ack_latency_ms",
                "manufacturer",
                "brand",
                "sdk_int",
                "webview_pkg",
                "webview_ver",
                "power_save",
                "data_saver",
                "count",
                "window_ms",
                "sample_rate",
                "object_key",
                "bytes",
                "trigger",
                "upload_status",
                "upload_error",
                "permission",
                "permanent",
                "session_duration_ms",
                "last_state",
                "last_url",
                "java_heap_mb",
                "native_heap_mb",
                "peak_native_mb",
                "peak_java_heap_mb",
                "system_avail_mb",
                "system_low_memory",
                "samples_count",
                "sample_ts",
                "last_sample_age_ms",
                "feature",
                "watchdog_policy_version",
                "consecutive_stale_ticks",
                "call_id",
                "transport",
                "runtime_mode",
                "call_kind",
                "media_mode",
                "turn_controller_mode",
                "rtc_hello_latency_ms",
                "rtc_join_latency_ms",
                "rtc_control_connect_latency_ms",
                "rtc_ready_latency_ms",
                "rtc_control_send_latency_ms",
                "rtc_first_remote_audio_ms",
                "rtc_ready_to_first_remote_audio_ms",
                "rtc_tts_to_first_audio_ms",
                "rtc_tts_index",
                "rtc_tts_count",
                "rtc_session_elapsed_ms",
                "end_reason",
                "first_remote_audio_seen",
                "network_quality_bad_count",
                "recoverable_error_count",
                "fatal_error_code",
                // Prefixed names produced by rtcKeyAliases.
                "rtc_end_reason",
                "rtc_turn_controller_mode",
                "rtc_first_remote_audio_seen",
                "rtc_network_quality_bad_count",
                "rtc_recoverable_error_count",
                "rtc_error_code",
                "rtc_error_recoverable",
                "code",
                "message",
                "recoverable",
                "video_width",
                "video_height",
                "video_capture_target_fps",
                "video_encoder_fps",
                "video_max_kbps",
                "rtc_video_sent_fps",
                "rtc_video_sent_kbps",
                "rtc_video_rtt_ms",
                "rtc_video_packet_loss",
                "video_camera_facing_mode",
                "preview_width",
                "preview_height",
            )

        // Payment bucket allowlist.
        private val paymentKeys =
            setOf(
                "page",
                "feature",
                "action",
                "channel",
                "payment_mode",
                "order_no",
                "product_id",
                "platform",
                "app_version",
                "stage",
                "status",
                "error_code",
                "attempt_count",
                "elapsed_ms",
                "session_id",
                "experiment",
                "variant",
                "device_class",
            )

        // Security bucket allowlist for events outside integrityEvents.
        private val securityKeys =
            setOf(
                "feature",
                "status",
                "stage",
                "action",
                "reason",
                "fail_count",
                "device_fingerprint",
                "ip",
                "ua",
                "session_id",
                "package_name",
                "signature_valid",
                "signature_sha256",
                "app_version",
                "version_code",
                "installer",
                "trusted_installer",
                "is_rooted",
                "is_emulator",
                "hook_detected",
                "debugger_attached",
                "tracer_pid_present",
                "risk_level",
                "attestation_state",
                "legacy_reason",
                "integrity_context_present",
                "webview_pkg",
                "webview_ver",
                "debug_build",
                "device_key_id",
                "device_key_bound",
                "device_signature_valid",
                "bridge_module",
                "bridge_method",
                "page",
            )

        // Security bucket allowlist for integrityEvents.
        private val bridgeKeys =
            setOf(
                "feature",
                "protocol_version",
                "status",
                "stage",
                "action",
                "reason",
                "http_status",
                "signal",
                "bridge_module",
                "bridge_method",
                "page",
            )
        /**
         * These five events switch SECURITY filtering to bridgeKeys and turn on vocabulary
         * coercion. Only android_integrity_signed_get is also in signedEvents.
         */
        private val integrityEvents =
            setOf(
                "android_integrity_launch",
                "android_integrity_block",
                "android_integrity_bind",
                "android_integrity_signed_get",
                "android_bridge_denied",
            )
        /**
         * "failed" is the fallback status and is itself listed, so a status sent as "failed"
         * survives unchanged.
         */
        private val integrityStatuses =
            setOf(
                "ok",
                "risk_signal",
                "blocked",
                "denied",
                "failed",
                "bound",
                "retryable",
                "success",
                "reauth_required",
                "upgrade_required",
                "discarded",
            )
        /**
         * "unknown" is the fallback reason and is listed too. Matching is exact and
         * case-sensitive, so "Network" becomes "unknown".
         */
        private val integrityReasons =
            setOf(
                "none",
                "signature_invalid",
                "soft_signal",
                "route_not_allowed",
                "module_not_allowed",
                "method_not_allowed",
                "origin_not_allowed",
                "local_signature_invalid",
                "network",
                "server_error",
                "rate_limited",
                "reauth_required",
                "upgrade_required",
                "blocked",
                "revoked_device_key",
                "revoked_device_binding",
                "nonce_replay",
                "signature_input_mismatch",
                "session_missing",
                "unbound_device_binding",
                "unbound_device_key",
                "legacy_protocol_v1",
                "missing_integrity_protocol",
                "version_below_minimum",
                "session_generation_changed",
                "path_too_long",
                "path_not_relative",
                "control_character",
                "invalid_uri",
                "missing_path",
                "path_not_allowed",
                "invalid_query",
                "invalid_query_encoding",
                "query_key_not_allowed",
                "duplicate_query_key",
                "query_value_too_long",
                "endpoint_invalid",
                "body_too_large",
                "first_unauthorized",
                "invalid_access_token",
                "invalid_content_type",
                "invalid_json_object",
                "redirect_rejected",
                "http_error",
                "invalid_refresh_token",
                "missing_refresh_token",
                "account_restricted",
                "auth_retryable",
                "token_store_failed",
                "unknown",
            )
        /**
         * Each comma-separated part is checked on its own against this set after trimming, so the
         * order and spacing of the input do not matter.
         */
        private val integritySignals =
            setOf(
                "none",
                "signature_invalid",
                "emulator",
                "rooted",
                "debugger_attached",
                "tracer_pid_present",
                "hook_framework_detected",
                "installer_unknown",
                "installer_untrusted",
            )
        /**
         * A page outside these three values is sent as "unknown", never removed.
         */
        private val integrityPages = setOf("app", "app_login", "unknown")
        /**
         * Unlike page, an action outside this set is removed and not replaced.
         */
        private val integrityActions = setOf("launch", "local_block", "bind", "bridge_denied", "sse_token", "realtime_call_eligibility", "signed_get")
        private val integrityStages = setOf("startup", "device_key", "native_bridge")
        /**
         * "unknown" is listed, so a caller value of "unknown" is kept, but any other unlisted
         * module removes bridge_module instead of becoming "unknown".
         */
        private val bridgeModules = setOf("auth", "call", "integrity", "media", "notifications", "payment", "sound", "storage", "voice", "unknown")
        /**
         * Matching is case-sensitive, so "signedget" or "SignedGet" removes bridge_method.
         */
        private val bridgeMethods = setOf("getCapabilities", "logout", "pickImage", "setRefreshToken", "setSession", "signedGet", "unknown")

        // Events with their own allowlist instead of baseKeys.
        private val allowedKeysByEvent: Map<String, Set<String>> =
            mapOf(
                "auth_token_store_failure" to
                    setOf(
                        "feature",
                        "error_class",
                        "action",
                        "reason",
                        "status",
                        "occurrence_count",
                        "queue_overflow_count",
                        "first_seen_at",
                        "last_seen_at",
                        "app_version",
                    ),
                "auth_session_clear" to
                    setOf(
                        "feature",
                        "error_class",
                        "action",
                        "reason",
                        "status",
                        "auth_code",
                        "occurrence_count",
                        "queue_overflow_count",
                        "first_seen_at",
                        "last_seen_at",
                        "app_version",
                    ),
                "update_error" to setOf("action", "reason", "http_code", "host_category", "etag_hit", "etag_present"),
            )

        // Events whose requests carry signature headers.
        private val signedEvents =
            setOf(
                "native_crash",
                "webview_unresponsive",
                "webview_recovered",
                "main_thread_stall",
                "auth_token_store_failure",
                "auth_session_clear",
                "android_integrity_signed_get",
            )
    }
}
