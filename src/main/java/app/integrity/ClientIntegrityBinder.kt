/*
 * Binds this device's key, app signing data and device integrity signals to a backend account over
 * HTTP. parse trims the access token and collects a fresh snapshot, then bind builds a JSON body,
 * signs it into extra headers and POSTs it with the bearer token. The HTTP status and error code
 * are mapped to an IntegrityResult, and every outcome is reported to telemetry. Thrown exceptions
 * become Retryable(null). The device id is stored in private shared preferences and reused across
 * calls.
 */
package app.integrity

import android.content.Context
import androidx.core.content.edit
import app.crash.Stability
import app.crash.TelemetryClient
import app.auth.PersistenceDiagnostics
import app.launch.StartCheck
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.security.GeneralSecurityException
import java.util.UUID

/** Binds the app's signing identity and device integrity signals to a device key on the backend. */
class ClientIntegrityBinder(
    private val context: Context,
) : SecureStore {
    /**
     * Evaluated on every parse call, so each bind sends current signals rather than ones cached at
     * construction.
     */
    private val snapshotProvider: () -> ClientIntegritySnapshot = { StartCheck.collectIntegritySnapshot(context) }
    private val keyStore = DeviceKeyManager()
    private val baseUrl: String = "https://backend.example"
    private val diagnostics = PersistenceDiagnostics(context.applicationContext)

    override fun parse(accessToken: String): IntegrityResult {
        val token = accessToken.trim()
        // A blank token returns ReauthRequired before any snapshot, network call or telemetry
        // report.
        if (token.isEmpty()) return ReauthRequired.INSTANCE
        return try {
            bind(snapshotProvider(), token)
        } catch (_: GeneralSecurityException) {
            failureResult()
        } catch (_: RuntimeException) {
            failureResult()
        }
    }

    // rotateKey also throws checked keystore and I/O exceptions, so all of them mean false.
    override fun rotateDeviceKey(): Boolean = try { keyStore.rotateKey(); true } catch (_: Exception) { false }

    private fun bind(snapshot: ClientIntegritySnapshot, accessToken: String): IntegrityResult {
        val identity = snapshot.signature
        val integrity = snapshot.deviceIntegrity
        var connection: HttpURLConnection? = null
        return try {
            // If the URL is not allowed, bind fails before a connection is opened, so the finally
            // block sees a null connection.
            val endpoint = SafeHttp.allowedUrl(baseUrl, "/client-integrity/android/bind") ?: return failureResult()
            val key = keyStore.currentDeviceKey()
            val body = JSONObject()
                .put("protocol_version", 2)
                .put("device_id", getOrCreateDeviceId())
                .put("key_id", key.keyId)
                .put("public_key_spki", key.publicKeySpkiBase64)
                .put("alg", "ES256")
                .put("package_name", identity.packageName)
                .put("signature_sha256", identity.actualSha256Set.toList().joinToString(","))
                .put("signature_valid", identity.valid)
                .put("app_version", snapshot.appVersion)
                .put("version_code", snapshot.versionCode)
                .put("install_source", integrity.installerPackage)
                .put("signals", JSONObject().apply {
                    // The signals object nests the device checks under one key, separate from
                    // identity fields such as package_name.
                    put("is_rooted", integrity.isRooted)
                    put("is_emulator", integrity.isEmulator)
                    put("hook_detected", integrity.hookFrameworkDetected)
                    put("debugger_attached", integrity.debuggerAttached)
                    put("trusted_installer", integrity.trustedInstaller)
                })
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The headers are signed over the same byte array that is later written, so the body
            // must not be rebuilt or changed between signing and sending.
            val headers = SignedRequestFactory(
                appInfoProvider = { snapshot },
                deviceKeyStore = keyStore,
            ).signHeaders("POST", body, "/client-integrity/android/bind")
            connection = endpoint.openConnection() as HttpURLConnection
            SafeHttp.configureConnection(connection)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("X-Client-Platform", "android")
            // Signed headers are applied after the fixed headers, so any header with a matching
            // name replaces the earlier value.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            // readBody queries responseCode again, which returns the cached status rather than
            // sending a second request.
            val result = parseResult(connection.responseCode, readBody(connection), connection.getHeaderField("Retry-After"))
            reportStatus(result)
            // Pending diagnostics are flushed on a background thread only after a successful bind,
            // so a failed bind leaves them queued.
            if (result is Bound && diagnostics.hasPending()) Thread { diagnostics.flushPending() }.start()
            result
        } catch (_: IOException) {
            failureResult()
        } catch (_: GeneralSecurityException) {
            failureResult()
        } catch (_: RuntimeException) {
            failureResult()
        } finally {
            connection?.disconnect()
        }
    }

    fun getOrCreateDeviceId(): String {
        val prefs = context.applicationContext.getSharedPreferences("android_integrity", Context.MODE_PRIVATE)
        // A missing or blank stored id is replaced by a new random UUID, written with commit=true
        // so it is on disk before the id is returned.
        return prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.edit(commit = true) { putString("device_id", it) } }
    }

    companion object {
        private val BLOCKING_REASONS = setOf(
            "revoked_device_key", "revoked_device_binding", "nonce_replay",
            "signature_input_mismatch", "signature_verification_failed",
            "package_name_untrusted", "certificate_sha256_untrusted", "blocked",
        )

        /**
         * A status of 429 or any 5xx is retryable whatever the body says. For example, 503 with
         * Retry-After "120" gives Retryable(30000). A 400 whose body holds detail.code
         * "client_integrity_blocked" gives Blocked. A 401 with a body that is not JSON falls
         * through to ReauthRequired.
         */
        internal fun parseResult(status: Int, body: String, retryAfter: String?): IntegrityResult {
            if (status in 200..299) return Bound.INSTANCE
            if (status == 429 || status in 500..599) return Retryable(parseRetryAfter(retryAfter))
            val code = try {
                // The top-level code is read first, and detail.code only when that is blank.
                JSONObject(body).optString("code").ifBlank {
                    JSONObject(body).optJSONObject("detail")?.optString("code").orEmpty()
                }
            } catch (_: JSONException) { "" }
            return when (code) {
                "client_integrity_reauth_required" -> ReauthRequired.INSTANCE
                "client_integrity_upgrade_required" -> UpgradeRequired.instance
                "client_integrity_retryable" -> Retryable(parseRetryAfter(retryAfter))
                "client_integrity_blocked" -> Blocked(blockedReason(body))
                else -> when (status) {
                    401 -> ReauthRequired.INSTANCE
                    403 -> Blocked("blocked")
                    426 -> UpgradeRequired.instance
                    else -> Retryable(null)
                }
            }
        }

        private fun blockedReason(body: String): String {
            // A body that is not JSON yields the generic "blocked" reason.
            val root = try { JSONObject(body) } catch (_: JSONException) { return "blocked" }
            val detail = root.optJSONObject("detail")
            val reason = root.optJSONObject("details")?.optString("reason").orEmpty()
                .ifBlank { detail?.optJSONObject("details")?.optString("reason").orEmpty() }
            // Only reasons in BLOCKING_REASONS pass through, so the Blocked reason and its
            // telemetry value stay within that fixed set.
            return reason.takeIf { it in BLOCKING_REASONS } ?: "blocked"
        }

        /**
         * Only whole seconds are accepted: "120" becomes 30000 ms, "-5" becomes 0, and an
         * HTTP-date or "abc" becomes null.
         */
        internal fun parseRetryAfter(value: String?): Long? =
            value?.trim()?.toLongOrNull()?.coerceIn(0L, 30L)?.times(1000)

        private fun readBody(connection: HttpURLConnection): String {
            // Error statuses are read from errorStream, which can be null, giving an empty body.
            val stream = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?: return ""
            // Reads continue until end of stream, taking at most 8192 chars from the body.
            return BufferedReader(InputStreamReader(stream)).use { reader ->
                val buffer = CharArray(8192)
                var total = 0
                while (total < buffer.size) {
                    val read = reader.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                // A body longer than the buffer is truncated. Its JSON then fails to parse, so
                // parseResult maps it by status alone.
                String(buffer, 0, total)
            }
        }
    }

    /**
     * Every local failure is reported as a retryable network problem, and no Retry-After delay is
     * given.
     */
    private fun failureResult(): IntegrityResult =
        Retryable(null).also(::reportStatus)

    private fun reportStatus(result: IntegrityResult) {
        // ReauthRequired and UpgradeRequired are reported under the blocked status, with the
        // reason telling them apart.
        val (status, reason) = when (result) {
            is Bound -> "bound" to "none"
            is Retryable -> "retryable" to "network"
            is ReauthRequired -> "blocked" to "reauth_required"
            is UpgradeRequired -> "blocked" to "upgrade_required"
            is Blocked -> "blocked" to result.reason
        }
        val client = TelemetryClient.instance
        // When no telemetry client is set, the report is dropped without error.
        if (client != null) {
            client.sendInBackground(
                Stability.SECURITY, "android_integrity_bind",
                buildMap<String, Any> {
                    put("feature", "android_integrity")
                    put("action", "bind")
                    put("stage", "device_key")
                    put("status", status)
                    put("protocol_version", 2)
                    put("reason", reason)
                }
            )
        }
    }
}
