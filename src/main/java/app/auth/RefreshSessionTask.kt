/*
 * Refreshes an auth session by posting the stored refresh token to the /auth/refresh endpoint. The
 * HTTP response is sorted into either a success holding new tokens or a classified failure, and on
 * success the new tokens are persisted under AuthSessionCoordinator's lock. After the network
 * call, and again around each token write, the coordinator's current session id is compared with
 * the generation captured at construction; on a mismatch the attempt is logged as
 * refresh_superseded and a superseded failure is returned without further writes. On failure,
 * integrity codes update the session's binding state and the two terminal codes clear the session
 * before an ErrorResult is returned. The private extensions at the end forward to
 * SessionRefresher's static helpers so the task can reach them through its repository.
 */
package app.auth

import app.bridge.ErrorCode
import app.crash3.CrashUtils
import app.integrity.SafeHttp
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.time.DateTimeException
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * A no-argument function object, so the whole refresh runs in one invoke call and yields either a
 * superseded failure, a suspended-session result, an ErrorResult, or whatever resolveAccess
 * returns.
 */
class RefreshSessionTask(
    private val repository: SessionRefresher,
    private val sessionKey: String,
    private val baseUrl: String,
    private val refreshToken: String,
    private val generation: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        // Taken once, so every latency logged below covers the request plus any persistence that
        // ran before that log call.
        val start = System.currentTimeMillis()
        // The labelled run block produces the attempt; return@request leaves only this block, so
        // the generation check below still runs for early failures.
        val attempt = run request@{
            try {
                val payloadObj = JSONObject().put("refresh_token", refreshToken)
                val payload = payloadObj.toString().toByteArray(Charsets.UTF_8)
                // A null URL yields a retryable failure without opening any connection, and
                // httpCode stays null because no request was sent.
                val refreshUrl = SafeHttp.allowedUrl(baseUrl, "/auth/refresh")
                    ?: return@request AuthAttemptResult.Failed(
                        code = ErrorCode.AUTH_RETRYABLE,
                        message = "Refresh endpoint unavailable",
                        retryable = true,
                        httpCode = null,
                    )
                val conn = (refreshUrl.openConnection() as HttpURLConnection).apply {
                    // Connection settings from SafeHttp are applied first, and the method and
                    // headers are set on top of them.
                    SafeHttp.configureConnection(this)
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-Auth-Mode", "bearer")
                    setRequestProperty("X-Client-Platform", "android")
                    setRequestProperty("X-App-Version", "0.6.1")
                    // The signed headers are computed over the same payload bytes that are written
                    // to the body, and since setRequestProperty replaces earlier values, a
                    // returned header with a name used above overrides it.
                    repository.signedPostRequest("POST", payload, "/auth/refresh").forEach { (key, value) ->
                        setRequestProperty(key, value)
                    }
                }
                // The finally disconnects on both normal return and thrown IOException or
                // JSONException, while those exceptions still reach the outer catches.
                try {
                    conn.outputStream.use { it.write(payload) }
                    val code = conn.responseCode
                    // Non-2xx responses are read from errorStream, which can be null; the body
                    // then becomes an empty string before being handed to parseError.
                    val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                    val body = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
                    // A 2xx body that is not JSON, including an empty one, makes JSONObject throw
                    // JSONException, which becomes a failure through failureFromException.
                    val parsed = if (code in 200..299) {
                        val json = JSONObject(body)
                        val access = json.optString("access_token")
                        val expiry = json.optString("access_expires_at")
                        // When the server sends no rotated refresh token, the token used for this
                        // request is kept as the next one.
                        val nextRefresh = json.optString("refresh_token").ifBlank { refreshToken }
                        // A 2xx without an access token or expiry is a non-retryable failure that
                        // keeps the real status, for example 200.
                        if (access.isBlank() || expiry.isBlank()) {
                            AuthAttemptResult.Failed(
                                code = ErrorCode.AUTH_RETRYABLE,
                                message = "Refresh missing fields",
                                retryable = false,
                                httpCode = code,
                            )
                        } else {
                            // parseIso only validates here; RefreshResponse keeps the raw expiry
                            // string, and a string that cannot be parsed becomes a non-retryable
                            // "Refresh invalid expiry" failure.
                            try {
                                parseIso(expiry)
                                AuthAttemptResult.Success(RefreshResponse(access, expiry, nextRefresh), code)
                            } catch (e: DateTimeException) {
                                AuthAttemptResult.Failed(
                                    code = ErrorCode.AUTH_RETRYABLE,
                                    message = "Refresh invalid expiry",
                                    retryable = false,
                                    httpCode = code,
                                )
                            }
                        }
                    } else {
                        // The backend's error code and details are pulled from the body; an
                        // unreadable body still reaches the status checks below.
                        val parsed = repository.parseError(body)
                        val safeDetails = parsed.details
                        val backendCode = parsed.code
                        when {
                            // Status decides first: a 429 or any 5xx is retryable whatever the
                            // backend code says.
                            code == 429 || code in 500..599 -> {
                                // Any backend code that maps to an integrity code turns a
                                // transient failure into CLIENT_INTEGRITY_RETRYABLE, even when the
                                // mapped code is BLOCKED.
                                val transientCode = if (repository.integrityCodeFor(backendCode) != null) ErrorCode.CLIENT_INTEGRITY_RETRYABLE else ErrorCode.AUTH_RETRYABLE
                                AuthAttemptResult.Failed(
                                    code = transientCode,
                                    message = when (transientCode) {
                                        ErrorCode.CLIENT_INTEGRITY_RETRYABLE -> "Device verification temporarily unavailable"
                                        else -> "Refresh request temporarily unavailable"
                                    },
                                    retryable = true,
                                    httpCode = code,
                                    details = repository.sanitizeDetails(safeDetails),
                                )
                            }
                            // Only a 401 carrying exactly refresh_invalid is treated as a rejected
                            // credential; other 401s fall to the integrity lookup.
                            code == 401 && backendCode == "refresh_invalid" -> AuthAttemptResult.Failed(
                                code = ErrorCode.INVALID_REFRESH_TOKEN,
                                message = "Refresh credential rejected",
                                retryable = false,
                                httpCode = code,
                                details = repository.sanitizeDetails(parsed.details),
                            )
                            // Likewise only a 403 with account_restricted marks the account
                            // restricted.
                            code == 403 && backendCode == "account_restricted" -> AuthAttemptResult.Failed(
                                code = ErrorCode.ACCOUNT_RESTRICTED,
                                message = "Account restricted",
                                retryable = false,
                                httpCode = code,
                                details = repository.sanitizeDetails(parsed.details),
                            )
                            else -> repository.integrityCodeFor(backendCode)?.let { integrityCode ->
                                AuthAttemptResult.Failed(
                                    code = integrityCode,
                                    message = when (integrityCode) {
                                        // Reached for any remaining non-2xx status whose backend
                                        // code maps to an integrity code; only
                                        // CLIENT_INTEGRITY_RETRYABLE stays retryable, and a code
                                        // that maps to nothing becomes a non-retryable "Refresh
                                        // request rejected".
                                        ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED -> "Authentication required"
                                        ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED -> "App upgrade required"
                                        ErrorCode.CLIENT_INTEGRITY_BLOCKED -> "Device verification blocked"
                                        ErrorCode.CLIENT_INTEGRITY_RETRYABLE -> "Device verification temporarily unavailable"
                                        else -> "Refresh request rejected"
                                    },
                                    retryable = integrityCode == ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                                    httpCode = code,
                                    details = repository.sanitizeDetails(parsed.details),
                                )
                            } ?: AuthAttemptResult.Failed(
                                code = ErrorCode.AUTH_RETRYABLE,
                                message = "Refresh request rejected",
                                retryable = false,
                                httpCode = code,
                                details = repository.sanitizeDetails(parsed.details),
                            )
                        }
                    }
                    // The inner try's value becomes the attempt once the finally has disconnected.
                    parsed
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                // Network and stream errors, including a failed body write, are classified by the
                // repository rather than here.
                repository.failureFromException(e)
            } catch (e: JSONException) {
                repository.failureFromException(e)
            }
        }

        // The session may have changed during the network call; if it has, even a successful
        // response is dropped before anything is stored.
        val liveGeneration = AuthSessionCoordinator.currentSessionId()
        if (liveGeneration != generation) {
            repository.logRefreshResultNoCode(
                sessionKey = sessionKey,
                ok = false,
                message = "refresh_superseded",
                integrity = true,
                latencyMs = repository.millisSince(start),
            )
            return repository.supersededFailure()
        }
        val result = when (attempt) {
            is SuccessResult2 -> {
                // The rotated refresh token is written before the access token, and a failed write
                // suspends the session so no access token is stored after it.
                when (val persist = AuthSessionCoordinator.withLock(
                    PersistTokensTask(repository.sessionStore, generation, attempt.response.refreshToken, 1),
                )) {
                    SupersededRefreshResult.INSTANCE -> {
                        repository.logRefreshResultNoCode(
                            sessionKey = sessionKey,
                            ok = false,
                            message = "refresh_superseded",
                            httpCode = attempt.httpCode,
                            integrity = true,
                            latencyMs = repository.millisSince(start),
                        )
                        return repository.supersededFailure()
                    }
                    is FailedRefreshResult -> {
                        // The storage failure's reason is reported and then passed to
                        // suspendSession, whose result is returned.
                        repository.reportStorageFailure(persist.state, "write_rotated_refresh")
                        repository.logRefreshResultNoCode(
                            sessionKey = sessionKey,
                            ok = false,
                            message = "write_rotated_refresh",
                            httpCode = attempt.httpCode,
                            integrity = false,
                            latencyMs = repository.millisSince(start),
                        )
                        return repository.suspendSession(persist.state, "write_rotated_refresh", generation)
                    }
                    is StoredState -> Unit
                }
                // The access token write runs as a separate locked step, so the session can be
                // superseded between the two writes.
                when (
                    val storeAccess = AuthSessionCoordinator.withLock(
                        PersistAccessTokenTask(
                            repository.sessionStore,
                            generation,
                            attempt.response.accessExpiresAt,
                            attempt.response.accessToken,
                            false,
                        ),
                    )
                ) {
                    SupersededState.INSTANCE -> {
                        repository.logRefreshResultNoCode(
                            sessionKey = sessionKey,
                            ok = false,
                            message = "refresh_superseded",
                            httpCode = attempt.httpCode,
                            integrity = true,
                            latencyMs = repository.millisSince(start),
                        )
                        return repository.supersededFailure()
                    }
                    is FailedAccessResult -> {
                        // When the stored write fails, the token is still handed to the
                        // coordinator; its expiry string already passed parseIso when the attempt
                        // was built.
                        repository.reportStorageFailure(storeAccess.state, "write_access")
                        if (!AuthSessionCoordinator.storeToken(
                                generation,
                                attempt.response.accessToken,
                                parseIso(attempt.response.accessExpiresAt),
                            )
                        ) {
                            // A false from storeToken is treated as superseded and returns without
                            // a log entry.
                            return repository.supersededFailure()
                        }
                    }
                    StoredAccessResult.INSTANCE -> Unit
                }
                // A final recheck after both writes, so resolveAccess only runs for the generation
                // that stored the tokens.
                if (AuthSessionCoordinator.currentSessionId() != generation) {
                    repository.logRefreshResultNoCode(
                        sessionKey = sessionKey,
                        ok = false,
                        message = "refresh_superseded",
                        httpCode = attempt.httpCode,
                        integrity = true,
                        latencyMs = repository.millisSince(start),
                    )
                    return repository.supersededFailure()
                }
                // resolveAccess gives the caller's result; an ErrorResult is logged with its code
                // value as the message, and anything else is logged as ok.
                val out = repository.resolveAccess(attempt.response.accessToken, attempt.response.accessExpiresAt, generation)
                when (out) {
                    is ErrorResult -> repository.logRefreshResultNoCode(
                        sessionKey = sessionKey,
                        ok = false,
                        message = out.code.value,
                        httpCode = attempt.httpCode,
                        integrity = out.code == ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                        latencyMs = repository.millisSince(start),
                    )
                    else -> repository.logRefreshResultNoCode(
                        sessionKey = sessionKey,
                        ok = true,
                        message = "ok",
                        httpCode = attempt.httpCode,
                        integrity = false,
                        latencyMs = repository.millisSince(start),
                    )
                }
                out
            }
            is FailedResult2 -> {
                val liveCode = attempt.code
                val liveDetails = attempt.details
                // Only these three codes change the binding state; CLIENT_INTEGRITY_RETRYABLE
                // leaves it untouched.
                val bindingState = when (liveCode) {
                    ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED -> IntegrityState.REAUTH_REQUIRED
                    ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED -> IntegrityState.UPGRADE_REQUIRED
                    ErrorCode.CLIENT_INTEGRITY_BLOCKED -> IntegrityState.BLOCKED
                    else -> null
                }
                // The binding reason is the details' non-blank "reason" string, and otherwise the
                // error code's value.
                if (bindingState != null) {
                    AuthSessionCoordinator.failIntegrity(
                        generation,
                        bindingState,
                        liveDetails?.optString("reason")?.takeIf { it.isNotBlank() } ?: liveCode.value,
                    )
                }
                // Because of the short-circuit, clearSession runs only for the two terminal codes,
                // and shouldClear is true only when that clear was superseded.
                val shouldClear = (liveCode == ErrorCode.INVALID_REFRESH_TOKEN || liveCode == ErrorCode.ACCOUNT_RESTRICTED) &&
                    repository.clearSession(SessionClearReason.TERMINAL_AUTH_ERROR, generation) == SupersededWriteOutcome.INSTANCE
                // A superseded clear is reported as refresh_superseded instead of the original
                // failure code.
                if (shouldClear) {
                    repository.logRefreshResultNoCode(
                        sessionKey = sessionKey,
                        ok = false,
                        message = "refresh_superseded",
                        httpCode = attempt.httpCode,
                        integrity = true,
                        latencyMs = repository.millisSince(start),
                    )
                    return repository.supersededFailure()
                }
                // For every other failure, including a terminal code whose clear went through, the
                // full failure with retryable flag and error class is logged.
                repository.logRefreshResult(
                    sessionKey = sessionKey,
                    ok = false,
                    code = liveCode.value,
                    httpCode = attempt.httpCode,
                    integrity = liveCode == ErrorCode.INVALID_REFRESH_TOKEN || liveCode == ErrorCode.ACCOUNT_RESTRICTED,
                    retryable = attempt.retryable,
                    latencyMs = repository.millisSince(start),
                    errorClass = attempt.errorClass,
                )
                // The failure's code, message and details are carried to the caller unchanged.
                ErrorResult(liveCode, attempt.message, liveDetails)
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return result
    }
}

// The refresh call's own names for the members it uses: the IntegrityState of a failed binding is
// the session's BindingState, a failed rotated-refresh write is a FailedResult, and either failed
// write carries its reason as state.
private typealias IntegrityState = BindingState
private typealias FailedRefreshResult = FailedResult

/**
 * Both failed-write types expose their reason under the same name, so the two write branches read
 * it the same way.
 */
private val FailedResult.state: FailureReason get() = reason
private val FailedAccessResult.state: FailureReason get() = reason

// Expiry strings are ISO-8601 with an offset; a malformed one throws DateTimeException.
private fun parseIso(value: String): Instant = CrashUtils.parseInstant(value)

// SessionRefresher's static helpers, reached through the repository the task holds.
private fun SessionRefresher.parseError(body: String): ErrorPayload = SessionRefresher.parseError(body)

/**
 * Returns null when the backend code has no integrity meaning; both the transient branch and the
 * fallback branch test that null.
 */
private fun SessionRefresher.integrityCodeFor(backendCode: String?): ErrorCode? = SessionRefresher.integrityCodeFor(backendCode)

private fun SessionRefresher.sanitizeDetails(details: JSONObject?): JSONObject? = SessionRefresher.sanitizeDetails(details)

/**
 * Shared by the IOException and JSONException catches, so a malformed 2xx body and a dropped
 * connection are classified by the same helper.
 */
private fun SessionRefresher.failureFromException(e: Exception): FailedResult2 = SessionRefresher.failureFromException(e)

private fun SessionRefresher.millisSince(start: Long): Long = SessionRefresher.millisSince(start)

private fun SessionRefresher.supersededFailure(): ErrorResult = SessionRefresher.supersededFailure()

// integrity is sent as retryable, and should_clear as false.
private fun SessionRefresher.logRefreshResultNoCode(
    sessionKey: String,
    ok: Boolean,
    message: String,
    httpCode: Int? = null,
    integrity: Boolean,
    latencyMs: Long,
) = SessionRefresher.logRefreshAttempt(sessionKey, ok, message, httpCode, integrity, latencyMs, 0)

/**
 * Unlike the variant above, this forwards the real retryable flag and error class, and it is used
 * only for the plain failure path.
 */
private fun SessionRefresher.logRefreshResult(
    sessionKey: String,
    ok: Boolean,
    code: String,
    httpCode: Int?,
    integrity: Boolean,
    retryable: Boolean,
    latencyMs: Long,
    errorClass: String?,
) = SessionRefresher.logRefreshResult(sessionKey, ok, code, httpCode, integrity, retryable, latencyMs, errorClass)
