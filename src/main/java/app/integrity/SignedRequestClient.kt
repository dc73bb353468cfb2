/*
 * Sends authenticated GET requests to a fixed backend with extra headers supplied by the signer,
 * then sorts each result into success, retryable, re-auth or RTC-specific error results. execute
 * opens the connection, adds the signed headers and returns Unauthorized on 401, a Failure for
 * URL, network or size problems, or a Response holding the raw body. parseResponse turns that
 * FetchOutcome into a SignedResponse, with the same session id and retry flag, and discards it
 * when AuthSessionCoordinator.isSession rejects the session. A first 401 only asks for a retry; a
 * 401 on the retry, or a server integrity code, records the failure through
 * AuthSessionCoordinator.failIntegrity. Reasons and actions from the server pass through
 * REASON_CODES and ALLOWED_ACTIONS, so unknown strings are replaced before they leave.
 */
package app.integrity

import app.auth.AccessTokenResult
import app.auth.AuthSessionCoordinator
import app.auth.BindingState
import app.auth.SessionRefresher
import app.bridge.ErrorCode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONException
import org.json.JSONObject

class SignedRequestClient(val signer: SessionRefresher) : ApiClient {
    private val baseUrl = "https://backend.example"
    val dispatcher = SignedGetReporter.INSTANCE

    override fun execute(request: ValidPath, token: String): FetchOutcome {
        // When allowedUrl yields null, no connection is opened and the Failure carries no status.
        val url = SafeHttp.allowedUrl(baseUrl, request.pathWithQuery) ?: return Failure(null, "endpoint_invalid")
        var connection: HttpURLConnection? = null
        return try {
            // configureConnection runs on the new connection before any request header is set.
            connection = (url.openConnection() as HttpURLConnection).also { SafeHttp.configureConnection(it) }
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            // Asks for an unencoded body; readBody still unwraps gzip if the server sends a gzip
            // Content-Encoding anyway.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A GET has no payload, so the signer is given an empty byte array.
            val body = ByteArray(0)
            // Compared against request.path, so a query string does not change whether the flag is
            // "1".
            val openAction = request.path == "/realtime/call/eligibility"
            // Each returned pair becomes a request header, set before responseCode sends the
            // request.
            signer.signedGetRequest(request.pathWithQuery, body, if (openAction) "1" else "").forEach { (name, value) -> connection.setRequestProperty(name as String, value as String) }
            // Reading responseCode sends the request; a 401 returns before any body is read.
            val status = connection.responseCode
            if (status == 401) {
                return Unauthorized.instance
            }
            // A null from readBody means the limit was passed; the status is kept in the Failure.
            val bytes = readBody(connection, status) ?: return Failure(status, "body_too_large")
            Response(status, connection.contentType.orEmpty(), bytes)
        } catch (e: IOException) {
            // Any I/O error while connecting or reading becomes the generic "network" failure.
            Failure(null, "network")
        } catch (e: RuntimeException) {
            Failure(null, "network")
        } finally {
            // Runs on every exit, including the early 401 return inside the try.
            connection?.disconnect()
        }
    }

    companion object {
        @JvmField
        val ALLOWED_ACTIONS: Set<String> = setOf("sse_token", "realtime_call_eligibility", "signed_get")

        @JvmField
        val REASON_CODES: Set<String> = setOf(
            "invalid_access_token", "session_missing",
            "unbound_device_binding", "unbound_device_key", "legacy_protocol_v1", "missing_integrity_protocol",
            "version_below_minimum", "revoked_device_key", "revoked_device_binding", "nonce_replay",
            "signature_input_mismatch", "reauth_required", "upgrade_required", "blocked",
        )

        // Returns null when the body exceeds 64 KiB.
        @JvmStatic
        fun readBody(connection: HttpURLConnection, status: Int): ByteArray? {
            // Non-2xx bodies come from errorStream; a missing stream gives an empty body, not a
            // failure.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream) ?: return ByteArray(0)
            val input = if (connection.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(raw) else raw
            input.use { source ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so 65,536 bytes are allowed; 65,000 stored plus an
                    // 8,192-byte read gives 73,192 and returns null.
                    if (output.size() + read > 65_536) return null
                    output.write(buffer, 0, read)
                }
                return output.toByteArray()
            }
        }

        @JvmStatic
        fun parseResponse(
            outcome: FetchOutcome,
            session: Long,
            isRetry: Boolean,
            path: String,
        ): SignedResponse {
            // Checked first, so a result for a replaced session never reaches failIntegrity.
            if (!AuthSessionCoordinator.isSession(session)) return Discarded.INSTANCE
            return when (outcome) {
                is Unauthorized -> if (!isRetry) ErrorResult(ErrorCode.CLIENT_INTEGRITY_RETRYABLE, "Authentication retry required", 401, "first_unauthorized", "signed_get") else {
                    AuthSessionCoordinator.failIntegrity(session, BindingState.REAUTH_REQUIRED, "invalid_access_token")
                    ErrorResult(ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED, "Authentication required", 401, "invalid_access_token", "signed_get")
                }
                is Failure -> retryableError(outcome.status, outcome.reason)
                is Response -> when {
                    // Covers 3xx and 4xx other than 429; for example a 403 with code
                    // "client_integrity_blocked" goes to reauthError with BLOCKED.
                    outcome.status !in 200..299 && outcome.status != 429 && outcome.status !in 500..599 -> {
                        val error = parseProtocolError(outcome.body)
                        when (error.code) {
                            "client_integrity_retryable" -> retryableError(outcome.status, error.reason ?: "network")
                            "client_integrity_reauth_required" -> reauthError(session, BindingState.REAUTH_REQUIRED, ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED, outcome.status, error.reason ?: "reauth_required", error.action)
                            "client_integrity_upgrade_required" -> reauthError(session, BindingState.UPGRADE_REQUIRED, ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED, outcome.status, error.reason ?: "upgrade_required", error.action)
                            "client_integrity_blocked" -> reauthError(session, BindingState.BLOCKED, ErrorCode.CLIENT_INTEGRITY_BLOCKED, outcome.status, error.reason ?: "blocked", error.action)
                            "rtc_premium_unsupported_app_version" -> if (path == "/realtime/call/eligibility") {
                                // The RTC codes count only for the eligibility path; on other
                                // paths they become a plain "http_error".
                                ErrorResult(ErrorCode.RTC_PREMIUM_UNSUPPORTED_APP_VERSION, "RTC call is unavailable on this app", outcome.status, "rtc_premium_unsupported_app_version", "realtime_call_eligibility")
                            } else {
                                retryableError(outcome.status, "http_error")
                            }
                            "rtc_premium_unsupported_platform" -> if (path == "/realtime/call/eligibility") {
                                ErrorResult(ErrorCode.RTC_PREMIUM_UNSUPPORTED_PLATFORM, "RTC call is unavailable on this app", outcome.status, "rtc_premium_unsupported_platform", "realtime_call_eligibility")
                            } else {
                                retryableError(outcome.status, "http_error")
                            }
                            else -> retryableError(outcome.status, if (outcome.status in 300..399) "redirect_rejected" else "http_error")
                        }
                    }
                    // The body is ignored here: 429 gives "rate_limited" and 503 gives
                    // "server_error".
                    outcome.status == 429 || outcome.status in 500..599 -> retryableError(outcome.status, if (outcome.status == 429) "rate_limited" else "server_error")
                    else -> {
                        // Parameters and case are stripped, so "Application/JSON; charset=utf-8"
                        // passes.
                        if (outcome.contentType.substringBefore(';').trim().lowercase(Locale.ROOT) != "application/json") return retryableError(outcome.status, "invalid_content_type")
                        // JSONObject accepts only a top-level object; an array or bad text gives
                        // "invalid_json_object".
                        val json = try { JSONObject(outcome.body.toString(Charsets.UTF_8)) } catch (e: JSONException) { return retryableError(outcome.status, "invalid_json_object") }
                        SuccessResult(json)
                    }
                }
            }
        }

        private fun parseProtocolError(body: ByteArray): StableError {
            return try {
                val json = JSONObject(body.toString(Charsets.UTF_8))
                // Top-level "details" wins; otherwise "details" nested inside "detail" is used.
                val details = json.optJSONObject("details") ?: json.optJSONObject("detail")?.optJSONObject("details")
                // A blank top-level code falls back to detail.code, and an empty result leads to
                // the generic else branch.
                val code = json.optString("code").ifBlank {
                    json.optJSONObject("detail")?.optString("code") ?: ""
                }
                // optString gives "" for a missing key, which is not in the set and so becomes
                // null.
                val reason = details?.optString("reason")?.takeIf { REASON_CODES.contains(it) }
                val action = details?.optString("action")?.takeIf { ALLOWED_ACTIONS.contains(it) }
                StableError(code, reason, action)
            } catch (e: JSONException) { StableError("", null, null) }
        }

        @JvmStatic
        fun accessTokenError(result: AccessTokenResult): ErrorResult {
            // Reads the code from the app.auth.ErrorResult variant; the status is null because no
            // HTTP exchange took place.
            val errorCode = (result as app.auth.ErrorResult).code
            // Messages are chosen by the error code's declaration position.
            val message = when (errorCode.ordinal) {
                10, 11, 16 -> "Authentication required"
                17 -> "App upgrade required"
                18 -> "Device verification blocked"
                else -> "Signed request temporarily unavailable"
            }
            // The reason field reuses the error code's own code string.
            return ErrorResult(errorCode, message, null, errorCode.code, "signed_get")
        }

        @JvmStatic
        fun retryableError(status: Int?, reason: String): ErrorResult =
            ErrorResult(ErrorCode.CLIENT_INTEGRITY_RETRYABLE, "Signed request temporarily unavailable", status, reason, "signed_get")

        @JvmStatic
        fun reauthError(
            session: Long,
            state: BindingState,
            code: ErrorCode,
            status: Int,
            reason: String,
            action: String?,
        ): ErrorResult {
            // Unknown reasons fall back to a default derived from the binding state's position.
            val stableReason = reason.takeIf { REASON_CODES.contains(it) } ?: when (state.ordinal) {
                2 -> "reauth_required"
                3 -> "upgrade_required"
                else -> "blocked"
            }
            // The session is failed with the filtered reason before the result is built.
            AuthSessionCoordinator.failIntegrity(session, state, stableReason)
            val message = when (state.ordinal) {
                2 -> "Authentication required"
                3 -> "App upgrade required"
                else -> "Device verification blocked"
            }
            // A missing or unknown action becomes "signed_get".
            val stableAction = action?.takeIf { ALLOWED_ACTIONS.contains(it) } ?: "signed_get"
            return ErrorResult(code, message, status, stableReason, stableAction)
        }
    }
}
