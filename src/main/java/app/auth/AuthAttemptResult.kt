package app.auth

import app.bridge.ErrorCode
import org.json.JSONObject

/**
 * Common type of one refresh request attempt: the parsed response or a failure.
 */
interface AuthAttemptResult {
    companion object {
        /** A failed attempt; no error class, and details only when given. */
        fun Failed(
            code: ErrorCode,
            message: String,
            retryable: Boolean,
            httpCode: Int?,
            details: JSONObject? = null,
        ): FailedResult2 = FailedResult2(code, retryable, message, httpCode, null, details, 0)

        /** A 2xx response with both tokens and a parseable expiry. */
        fun Success(response: RefreshResponse, httpCode: Int): SuccessResult2 = SuccessResult2(response, httpCode)
    }
}
