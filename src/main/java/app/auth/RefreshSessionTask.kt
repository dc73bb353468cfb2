package app.auth

import app.bridge.ErrorCode
import app.crash3.CrashUtils
import app.integrity.SafeHttp
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.time.DateTimeException
import org.json.JSONException
import org.json.JSONObject

/**
 * Does the refresh call without holding the session lock, then persists the result under
 * AuthSessionCoordinator.withLock. Every step checks that the session generation has not changed.
 */
class RefreshSessionTask(
    private val repository: SessionRefresher,
    private val sessionKey: String,
    private val baseUrl: String,
    private val refreshToken: String,
    private val generation: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        // Latency covers the network call and all the storage steps that follow it.
        val start = System.currentTimeMillis()
        val attempt = run request@{
            try {
                val payloadObj = JSONObject().put("refresh_token", refreshToken)
                val payload = payloadObj.toString().toByteArray(Charsets.UTF_8)
                // A null URL fails as retryable before any connection is opened.
                val refreshUrl = SafeHttp.allowedUrl(baseUrl, "/auth/refresh")
                    ?: return@request FailedResult2(
                        ErrorCode.AUTH_RETRYABLE,
                        true,
                        "Refresh endpoint unavailable",
                        null,
                        null,
                        null,
                        0,
                    )
                val conn = (refreshUrl.openConnection() as HttpURLConnection).apply {
                    SafeHttp.configureConnection(this)
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-Auth-Mode", "bearer")
                    setRequestProperty("X-Client-Platform", "android")
                    setRequestProperty("X-App-Version", "0.6.1")
                    // The signature covers these exact payload bytes and path. The body written
                    // below must be the same array.
                    repository.signedPostRequest("POST", payload, "/auth/refresh").forEach { (key, value) ->
                        setRequestProperty(key, value)
                    }
                }
                try {
                    conn.outputStream.use { it.write(payload) }
                    val code = conn.responseCode
                    // errorStream can be null, which leaves the body empty. An empty 2xx body
                    // makes JSONObject throw JSONException, which is mapped by the catch below.
                    val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                    val body = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
                    val parsed = if (code in 200..299) {
                        val json = JSONObject(body)
                        val access = json.optString("access_token")
                        val expiry = json.optString("access_expires_at")
                        // If the response has no new refresh token, the current one is kept.
                        val nextRefresh = json.optString("refresh_token").ifBlank { refreshToken }
                        // A 2xx response that is missing fields is not retried, even though it
                        // carries the retryable error code.
                        if (access.isBlank() || expiry.isBlank()) {
                            FailedResult2(
                                ErrorCode.AUTH_RETRYABLE,
                                false,
                                "Refresh missing fields",
                                code,
                                null,
                                null,
                                0,
                            )
                        } else {
                            try {
                                // Parsed here only to reject a malformed expiry early. The same
                                // string is parsed again if the access token has to be kept
                                // without persistence.
                                CrashUtils.parseInstant(expiry)
                                SuccessResult2(RefreshResponse(access, expiry, nextRefresh), code)
                            } catch (e: DateTimeException) {
                                FailedResult2(
                                    ErrorCode.AUTH_RETRYABLE,
                                    false,
                                    "Refresh invalid expiry",
                                    code,
                                    null,
                                    null,
                                    0,
                                )
                            }
                        }
                    } else {
                        val parsed = SessionRefresher.parseError(body)
                        val safeDetails = parsed.details
                        val backendCode = parsed.code
                        when {
                            // Rate limiting and server errors are always retryable. A backend code
                            // that maps to an integrity state turns them into the
                            // integrity-retryable code.
                            code == 429 || code in 500..599 -> {
                                val transientCode = if (SessionRefresher.integrityCodeFor(backendCode) != null) ErrorCode.CLIENT_INTEGRITY_RETRYABLE else ErrorCode.AUTH_RETRYABLE
                                FailedResult2(
                                    transientCode,
                                    true,
                                    when (transientCode) {
                                        ErrorCode.CLIENT_INTEGRITY_RETRYABLE -> "Device verification temporarily unavailable"
                                        else -> "Refresh request temporarily unavailable"
                                    },
                                    code,
                                    null,
                                    SessionRefresher.sanitizeDetails(safeDetails),
                                    0,
                                )
                            }
                            // A 401 or 403 with any other backend code falls to the integrity
                            // mapping or the generic non-retryable rejection.
                            code == 401 && backendCode == "refresh_invalid" -> FailedResult2(
                                ErrorCode.INVALID_REFRESH_TOKEN,
                                false,
                                "Refresh credential rejected",
                                code,
                                null,
                                SessionRefresher.sanitizeDetails(parsed.details),
                                0,
                            )
                            code == 403 && backendCode == "account_restricted" -> FailedResult2(
                                ErrorCode.ACCOUNT_RESTRICTED,
                                false,
                                "Account restricted",
                                code,
                                null,
                                SessionRefresher.sanitizeDetails(parsed.details),
                                0,
                            )
                            else -> SessionRefresher.integrityCodeFor(backendCode)?.let { integrityCode ->
                                FailedResult2(
                                    integrityCode,
                                    integrityCode == ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                                    when (integrityCode) {
                                        ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED -> "Authentication required"
                                        ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED -> "App upgrade required"
                                        ErrorCode.CLIENT_INTEGRITY_BLOCKED -> "Device verification blocked"
                                        ErrorCode.CLIENT_INTEGRITY_RETRYABLE -> "Device verification temporarily unavailable"
                                        else -> "Refresh request rejected"
                                    },
                                    code,
                                    null,
                                    SessionRefresher.sanitizeDetails(parsed.details),
                                    0,
                                )
                            } ?: FailedResult2(
                                ErrorCode.AUTH_RETRYABLE,
                                false,
                                "Refresh request rejected",
                                code,
                                null,
                                SessionRefresher.sanitizeDetails(parsed.details),
                                0,
                            )
                        }
                    }
                    parsed
                } finally {
                    // Runs even when parsing throws, so the connection is always released.
                    conn.disconnect()
                }
            } catch (e: IOException) {
                // Only IOException and JSONException become failures. Any other exception
                // propagates to the caller.
                SessionRefresher.failureFromException(e)
            } catch (e: JSONException) {
                SessionRefresher.failureFromException(e)
            }
        }

        // The request ran outside the lock, so the session may have changed while it was in
        // flight. A stale result is dropped before anything is persisted.
        val liveGeneration = AuthSessionCoordinator.currentSessionId()
        if (liveGeneration != generation) {
            SessionRefresher.logRefreshAttempt(
                sessionKey,
                false,
                "refresh_superseded",
                null,
                true,
                SessionRefresher.millisSince(start),
                8,
            )
            return SessionRefresher.supersededFailure()
        }
        val result = when (attempt) {
            is SuccessResult2 -> {
                // The rotated refresh token is written before the access token. If that write
                // fails, the session is suspended instead of going on with the new access token.
                when (val persist = AuthSessionCoordinator.withLock(
                    PersistTokensTask(repository.sessionStore, generation, attempt.response.refreshToken, 1),
                )) {
                    SupersededRefreshResult.INSTANCE -> {
                        SessionRefresher.logRefreshAttempt(
                            sessionKey,
                            false,
                            "refresh_superseded",
                            attempt.httpCode,
                            true,
                            SessionRefresher.millisSince(start),
                            0,
                        )
                        return SessionRefresher.supersededFailure()
                    }
                    is FailedResult -> {
                        repository.reportStorageFailure(persist.reason, "write_rotated_refresh")
                        SessionRefresher.logRefreshAttempt(
                            sessionKey,
                            false,
                            "write_rotated_refresh",
                            attempt.httpCode,
                            false,
                            SessionRefresher.millisSince(start),
                            0,
                        )
                        return repository.suspendSession(persist.reason, "write_rotated_refresh", generation)
                    }
                    is StoredState -> Unit
                }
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
                        SessionRefresher.logRefreshAttempt(
                            sessionKey,
                            false,
                            "refresh_superseded",
                            attempt.httpCode,
                            true,
                            SessionRefresher.millisSince(start),
                            0,
                        )
                        return SessionRefresher.supersededFailure()
                    }
                    is FailedAccessResult -> {
                        repository.reportStorageFailure(storeAccess.reason, "write_access")
                        // When persisting the access token fails, it is still kept through
                        // storeToken so this session can use it. A false return is reported as
                        // superseded.
                        if (!AuthSessionCoordinator.storeToken(
                                generation,
                                attempt.response.accessToken,
                                CrashUtils.parseInstant(attempt.response.accessExpiresAt),
                            )
                        ) {
                            return SessionRefresher.supersededFailure()
                        }
                    }
                    StoredAccessResult.INSTANCE -> Unit
                }
                // The two writes take the lock separately, so the session can change between or
                // after them. Checking again here keeps a token for a replaced session from being
                // handed back.
                if (AuthSessionCoordinator.currentSessionId() != generation) {
                    SessionRefresher.logRefreshAttempt(
                        sessionKey,
                        false,
                        "refresh_superseded",
                        attempt.httpCode,
                        true,
                        SessionRefresher.millisSince(start),
                        0,
                    )
                    return SessionRefresher.supersededFailure()
                }
                val out = repository.resolveAccess(attempt.response.accessToken, attempt.response.accessExpiresAt, generation)
                when (out) {
                    is ErrorResult -> SessionRefresher.logRefreshAttempt(
                        sessionKey,
                        false,
                        out.code.value,
                        attempt.httpCode,
                        out.code == ErrorCode.CLIENT_INTEGRITY_RETRYABLE,
                        SessionRefresher.millisSince(start),
                        0,
                    )
                    else -> SessionRefresher.logRefreshAttempt(
                        sessionKey,
                        true,
                        "ok",
                        attempt.httpCode,
                        false,
                        SessionRefresher.millisSince(start),
                        0,
                    )
                }
                out
            }
            is FailedResult2 -> {
                val liveCode = attempt.code
                val liveDetails = attempt.details
                // Only these three codes set an integrity state on the session. The reason comes
                // from details["reason"] when it is non-blank, otherwise from the code value.
                val bindingState = when (liveCode) {
                    ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED -> BindingState.REAUTH_REQUIRED
                    ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED -> BindingState.UPGRADE_REQUIRED
                    ErrorCode.CLIENT_INTEGRITY_BLOCKED -> BindingState.BLOCKED
                    else -> null
                }
                if (bindingState != null) {
                    AuthSessionCoordinator.failIntegrity(
                        generation,
                        bindingState,
                        liveDetails?.optString("reason")?.takeIf { it.isNotBlank() } ?: liveCode.value,
                    )
                }
                // True only for a terminal error whose session clear came back superseded. A clear
                // that succeeds falls through and returns the Error below, so the caller still
                // sees the terminal code.
                val shouldClear = (liveCode == ErrorCode.INVALID_REFRESH_TOKEN || liveCode == ErrorCode.ACCOUNT_RESTRICTED) &&
                    repository.clearSession(SessionClearReason.TERMINAL_AUTH_ERROR, generation) == SupersededWriteOutcome.INSTANCE
                if (shouldClear) {
                    SessionRefresher.logRefreshAttempt(
                        sessionKey,
                        false,
                        "refresh_superseded",
                        attempt.httpCode,
                        true,
                        SessionRefresher.millisSince(start),
                        0,
                    )
                    return SessionRefresher.supersededFailure()
                }
                SessionRefresher.logRefreshResult(
                    sessionKey,
                    false,
                    liveCode.value,
                    attempt.httpCode,
                    liveCode == ErrorCode.INVALID_REFRESH_TOKEN || liveCode == ErrorCode.ACCOUNT_RESTRICTED,
                    attempt.retryable,
                    SessionRefresher.millisSince(start),
                    attempt.errorClass,
                )
                ErrorResult(liveCode, attempt.message, liveDetails)
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return result
    }
}
