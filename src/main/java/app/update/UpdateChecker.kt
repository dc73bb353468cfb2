/*
 * Checks a remote update manifest and tells callers whether to prompt for an update.
 * checkForUpdate applies a one-day guard, and startCheck lets only one check run at a time by
 * queuing extra callbacks. The UpdateCheckTask worker thread fetches the manifest with
 * fetchManifest, which uses the HTTP status, ETag and signature to return a manifest or null.
 * onManifestReceived compares versions and either reports the decision or hands an
 * UpdateDialogTask to the activity's UI thread. Shared preferences hold the last check time and
 * ETag, and notifyListeners sends each result to the direct callback and then to every queued one.
 */
package app.update

import android.content.Context
import android.util.Log
import app.crash.Stability
import app.crash.TelemetryClient
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// The checker's own names: a Decision is the UpdateDecision handed to its listeners, and the
// prompt shown on the UI thread is an UpdateDialogTask.
private typealias Decision = UpdateDecision
private typealias UpdatePromptTask = UpdateDialogTask

class UpdateChecker(private val context: Context) {
    private val manifestUrl = "https://downloads.example/ota/update.json"

    /**
     * Stores two keys, "last_check" (epoch millis of the last completed check) and "etag" (the
     * last ETag the server returned).
     */
    private val prefs = context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
    /**
     * Exposed as a plain field; this class sets it only through compareAndSet in startCheck and
     * never clears it itself.
     */
    @JvmField
    val inFlight = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Callbacks from callers that arrived while a check was running, guarded by lock and emptied
     * by the next notifyListeners.
     */
    private val pendingCallbacks = ArrayList<((Decision) -> Unit)>()

    fun checkForUpdate(onDecision: ((Decision) -> Unit)? = null) {
        if (manifestUrl.isBlank()) {
            logEvent("update_check_skip", mapOf("reason" to "manifest_url_empty"))
            notifyListeners(Decision(null, false, false), onDecision)
            return
        }
        val lastAt = prefs.getLong("last_check", 0L)
        val now = System.currentTimeMillis()
        // A one-day window is 86,400,000 ms; with last_check at 0 (never stored) the difference is
        // huge, so the first check always proceeds.
        if (now - lastAt < TimeUnit.DAYS.toMillis(1)) {
            logEvent("update_check_skip", mapOf("reason" to "interval_guard"))
            // This skip result also drains any callbacks queued behind a check that is still
            // running.
            notifyListeners(Decision(null, false, false), onDecision)
            return
        }
        // force is false here, so fetchManifest may send the cached ETag; startCheck called
        // directly skips this interval guard.
        startCheck(onDecision, force = false)
    }

    fun startCheck(onDecision: ((Decision) -> Unit)?, force: Boolean): Boolean {
        if (manifestUrl.isBlank()) {
            logEvent("update_check_skip", mapOf("reason" to "manifest_url_empty"))
            notifyListeners(Decision(null, false, false), onDecision)
            return false
        }
        // Only the caller that flips false to true starts a worker; the rest return true after
        // queuing their callback.
        if (!inFlight.compareAndSet(false, true)) {
            // A check is already running; its result is delivered to this callback too
            onDecision?.let { callback ->
                synchronized(lock) { pendingCallbacks.add(callback) }
            }
            logEvent("update_check_skip", mapOf("reason" to "inflight"))
            return true
        }
        val reason = if (force) "manual" else "auto"
        logEvent("update_check_start", mapOf("action" to reason))
        // The worker runs off the calling thread, so startCheck returns before any network work
        // happens.
        val worker = Thread(UpdateCheckTask(this, force, onDecision))
        worker.start()
        return true
    }

    fun notifyListeners(decision: Decision, onDecision: ((Decision) -> Unit)?) {
        // The direct callback gets the decision first; queued ones follow in the order they were
        // added.
        deliver(decision, onDecision)
        val callbacks = synchronized(lock) {
            if (pendingCallbacks.isEmpty()) {
                emptyList<((Decision) -> Unit)>()
            } else {
                // Copies and clears under the lock, so the callbacks below run outside it and a
                // callback that starts a new check cannot deadlock.
                val snapshot = ArrayList(pendingCallbacks)
                pendingCallbacks.clear()
                snapshot
            }
        }
        callbacks.forEach { callback ->
            deliver(decision, callback)
        }
    }

    fun deliver(decision: Decision, onDecision: ((Decision) -> Unit)?) {
        if (onDecision == null) return
        // When context is an AppCompatActivity, the callback is posted through its runOnUiThread; otherwise it
        // runs on the calling thread.
        val activity = context as? AppCompatActivity
        if (activity == null) {
            onDecision(decision)
        } else {
            activity.runOnUiThread { onDecision(decision) }
        }
    }

    /**
     * Returns null for every failure, including not-modified, so callers cannot tell "no change"
     * from "error" by the result alone.
     */
    fun fetchManifest(force: Boolean): UpdateManifest? {
        try {
            val url = URL(manifestUrl)
            if (url.protocol.lowercase(Locale.ROOT) != "https") {
                logEvent("update_error", mapOf("action" to "manifest_url_check", "reason" to "not_https"))
                return null
            }
            val cachedEtag = if (force) null else prefs.getString("etag", null)
            val etagPresent = !cachedEtag.isNullOrBlank()
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // A 3xx redirect is not followed; it falls into the non-2xx branch below and does
                // not update last_check.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "GET"
            }
            if (force) {
                connection.setRequestProperty("Cache-Control", "no-cache")
            } else if (!cachedEtag.isNullOrBlank()) {
                connection.setRequestProperty("If-None-Match", cachedEtag)
            }
            val now = System.currentTimeMillis()
            // Reading responseCode sends the request, so the headers above must be set before this
            // line.
            val statusCode = connection.responseCode
            // A 304 is only expected when If-None-Match was sent; it counts as a completed check
            // but yields no manifest.
            if (statusCode == 304) {
                prefs.edit().putLong("last_check", now).apply()
                connection.disconnect()
                logEvent("update_check_skip", mapOf(
                    "reason" to "not_modified",
                    "etag_hit" to true,
                    "etag_present" to etagPresent
                ))
                return null
            }
            if (statusCode !in 200..299) {
                connection.disconnect()
                // Client errors count as a finished check, other failures are retried sooner
                if (statusCode in 400..499) {
                    prefs.edit().putLong("last_check", now).apply()
                }
                logEvent("update_error", mapOf(
                    "action" to "manifest_http",
                    "http_code" to statusCode,
                    "reason" to "http_error",
                    "etag_hit" to false,
                    "etag_present" to etagPresent
                ))
                return null
            }
            // last_check and the ETag are written before parsing, so the interval guard holds for
            // a day even if parsing or the signature check below fails.
            prefs.edit().putLong("last_check", now).apply()
            val etag = connection.getHeaderField("ETag")
            if (!etag.isNullOrBlank()) {
                prefs.edit().putString("etag", etag).apply()
            }
            // InputStreamReader without a charset decodes with the platform default.
            val text = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            connection.disconnect()
            val manifest = UpdateManifest.parse(text)
            if (manifest == null) {
                logEvent("update_error", mapOf(
                    "action" to "manifest_parse",
                    "reason" to "invalid_payload",
                    "http_code" to statusCode,
                    "etag_hit" to false,
                    "etag_present" to etagPresent
                ))
                return null
            }
            val signatureOk = manifest.verifySignature()
            if (!signatureOk) {
                logEvent("update_error", mapOf(
                    "action" to "manifest_signature",
                    "reason" to signatureFailureReason(manifest),
                    "http_code" to statusCode,
                    "etag_hit" to false,
                    "etag_present" to etagPresent
                ))
                return null
            }
            logEvent("update_check_manifest_ok", mapOf(
                "http_code" to statusCode,
                "etag_hit" to false,
                "etag_present" to etagPresent
            ))
            return manifest
        } catch (e: Exception) {
            Log.w("UpdateChecker", "fetchManifest failed", e)
            logEvent("update_error", mapOf(
                "action" to "manifest_exception",
                "error_class" to e.javaClass.simpleName,
                "error_message" to (e.message ?: "unknown"),
                "etag_hit" to false,
                "etag_present" to false
            ))
            return null
        }
    }

    fun onManifestReceived(manifest: UpdateManifest, onDecision: ((Decision) -> Unit)?) {
        // A positive result means the manifest's latest version is newer than this build.
        val latest = compareVersions(manifest.latestVersion, currentVersion())
        if (latest <= 0) {
            logEvent("update_check_result", mapOf("reason" to "no_update"))
            notifyListeners(Decision(manifest, false, false), onDecision)
            return
        }
        val minSupported = manifest.minSupportedVersion
        // Forced either by the manifest flag or when this build is below minSupportedVersion; for
        // example, current 0.6.1 against minimum 0.7 gives 6 < 7, so the update is forced.
        val forced = manifest.force || (minSupported != null && compareVersions(currentVersion(), minSupported) < 0)
        val reason = if (forced) "update_forced" else "update_optional"
        logEvent("update_check_result", mapOf("reason" to reason))

        val activity = context as? AppCompatActivity
        // Without an AppCompatActivity context no dialog can be shown; the decision still reports shouldPrompt
        // true so the caller can act on it.
        if (activity == null) {
            logEvent("update_error", mapOf(
                "action" to "show_dialog",
                "reason" to "activity_unavailable"
            ))
            // The second and third Decision arguments are true and forced here, whereas the
            // no-update and skip paths pass false for both.
            notifyListeners(Decision(manifest, true, forced), onDecision)
            return
        }

        // Shows the update prompt on the UI thread
        activity.runOnUiThread(UpdatePromptTask(this, manifest, forced, onDecision, activity))
    }

    // Version name of this build without any "-" suffix
    private fun currentVersion(): String {
        val raw = "0.6.1"
        // With no "-" present, substringBefore returns raw unchanged; "0.6.1-beta" would become
        // "0.6.1".
        val base = raw.substringBefore("-", raw)
        return if (base.isNotBlank()) base else raw
    }

    companion object {
        /**
         * Compares numeric parts left to right and pads the shorter list with zeros: "1.10" vs
         * "1.9" compares 10 with 9 and returns positive, and "1.2" vs "1.2.0" returns 0.
         */
        fun compareVersions(a: String, b: String): Int {
            val left = parseNumbers(a)
            val right = parseNumbers(b)
            val max = maxOf(left.size, right.size)
            for (i in 0 until max) {
                val l = left.getOrElse(i) { 0 }
                val r = right.getOrElse(i) { 0 }
                if (l != r) return l.compareTo(r)
            }
            return 0
        }

        fun parseNumbers(value: String): List<Int> {
            // Any non-digit text acts as a separator, so "v2.3-rc1" gives [2, 3, 1]; a digit run
            // too large for Int is dropped by toIntOrNull.
            val numbers = Regex("\\d+").findAll(value.trim()).mapNotNull { it.value.toIntOrNull() }.toList()
            // A string with no digits, such as "beta", counts as version 0.
            return if (numbers.isEmpty()) listOf(0) else numbers
        }

        /**
         * Only builds a telemetry reason after verifySignature failed; the checks run in order,
         * the first match wins, and "signature_verify_failed" is returned when none match.
         */
        fun signatureFailureReason(manifest: UpdateManifest): String {
            // Public key and key id configured for this build
            if ("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkQmhQxLDYqNnsaGANWzeyIlrs8EARAhVuvHWYtgrAbZ+Xruek0EqH6WUWxXHrpnMesRZm1CLjZxKoJzdTkEQYg==".isBlank()) {
                return "pubkey_missing"
            }
            if (manifest.sig.isNullOrBlank()) {
                return "signature_missing"
            }
            if (manifest.sigAlg.isNullOrBlank()) {
                return "signature_alg_missing"
            }
            // The algorithm name is matched case-insensitively, so "es256" passes this check.
            if (!manifest.sigAlg.equals("ES256", ignoreCase = true)) {
                return "signature_alg_unsupported"
            }
            if ("".isNotBlank() && manifest.sigKeyId != "") {
                return "signature_key_id_mismatch"
            }
            return "signature_verify_failed"
        }

        fun logEvent(name: String, params: Map<String, Any?>) {
            // If no TelemetryClient instance exists, the safe call skips the event and nothing is
            // sent.
            TelemetryClient.instance?.sendInBackground(Stability.STABILITY, name, params)
        }
    }
}
