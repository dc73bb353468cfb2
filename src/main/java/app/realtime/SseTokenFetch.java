/*
 * Obtains an access token for the channel, builds a signed GET to the sse/token endpoint carrying
 * the session, the channel and an optional reconnect reason, and maps the HTTP outcome to a token
 * result. Non-success responses are sorted into transient, retryable-auth and terminal codes.
 * Terminal account or integrity codes also clear or mark the session through the SessionRefresher.
 * If that write loses to a newer session, the failure is reported as retryable instead. The
 * network call runs synchronously on the caller's thread, and all state comes from the client and
 * the constructor arguments.
 */
package app.realtime;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AccessTokenResult;
import app.auth.ErrorResult;
import app.auth.SessionClearReason;
import app.auth.SessionRefresher;
import app.auth.SuccessResult;
import app.auth.SupersededWriteOutcome;
import app.bridge.ErrorCode;
import app.crash3.CrashUtils;
import app.update.Analytics;
import app.util.HashUtil;
import kotlin.text.StringsKt;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches an SSE token for one channel and session. It returns SseTokenIssued or SseTokenFailed.
 * IO and JSON errors become a retryable failure instead of being thrown.
 */
public final class SseTokenFetch {
    public final SseTokenClient client;
    /**
     * The channel serves both as the suffix of the access-token key (sse_token_<channel>) and as
     * the channel query parameter.
     */
    public final String $channel;
    public final String $sessionId;
    /**
     * May be null or blank; in that case no reconnect_reason parameter is sent.
     */
    public final String $reconnectReason;

    public SseTokenFetch(SseTokenClient client, String channel, String sessionId, String reconnectReason) {
        this.client = client;
        this.$channel = channel;
        this.$sessionId = sessionId;
        this.$reconnectReason = reconnectReason;
    }

    /**
     * Blocks until the HTTP call finishes. Only IOException and JSONException from the request
     * stage are turned into results; any other exception propagates, rethrown unchecked.
     */
    public final SseTokenResult fetch() {
        try {
            SseTokenClient sseTokenClient = this.client;
            SessionRefresher sessionRefresher = sseTokenClient.tokenStore;
            String str = "sse_token_" + this.$channel;
            AccessTokenResult accessTokenResult = sessionRefresher.obtainAccess(str);
            // An auth error keeps its code. Its message is used unless blank, in which case the
            // code stands in as the message. Retryability follows CrashUtils.isRetryableAuthError
            // applied to the code.
            if (accessTokenResult instanceof ErrorResult) {
                ErrorResult errorResult = (ErrorResult) accessTokenResult;
                return new SseTokenFailed(new SseTokenFailure(CrashUtils.isRetryableAuthError(errorResult.code.value), (Integer) null, StringsKt.isBlank(errorResult.message) ? errorResult.code.value : errorResult.message, errorResult.code.value, null, 32));
            }
            // A result that is neither an error nor a success is treated as a retryable
            // AUTH_RETRYABLE failure, so the caller can try again later.
            if (!(accessTokenResult instanceof SuccessResult)) {
                ErrorCode invalidParams = ErrorCode.INVALID_PARAMS;
                return new SseTokenFailed(new SseTokenFailure(true, (Integer) null, "Access token unavailable", "AUTH_RETRYABLE", null, 32));
            }
            // Trailing slashes are removed from the base before the segments sse and token are
            // appended, so the path is always /sse/token.
            HttpUrl.Builder urlBuilder = HttpUrl.get(StringsKt.trimEnd("https://service.example", '/')).newBuilder();
            urlBuilder.addPathSegment("sse");
            urlBuilder.addPathSegment("token");
            urlBuilder.addQueryParameter("session_id", this.$sessionId);
            urlBuilder.addQueryParameter("channel", this.$channel);
            String str3 = this.$reconnectReason;
            // Blank reasons are dropped. A reason outside SseTokenClient.retryableEvents is logged
            // and replaced with idle_trigger, so the server only sees a listed value or that
            // fallback; for example an unlisted "foo" is sent as idle_trigger.
            if (str3 == null || StringsKt.isBlank(str3)) {
                str3 = null;
            } else if (!SseTokenClient.retryableEvents.contains(str3)) {
                HashUtil.logEvent("rejected_reason", str3, "realtime_token_reason_rejected");
                str3 = "idle_trigger";
            }
            // After the normalisation above, str3 is either null or non-blank, so the parameter is
            // added only when a reason survived.
            if (str3 != null && !StringsKt.isBlank(str3)) {
                urlBuilder.addQueryParameter("reconnect_reason", str3);
            }
            HttpUrl resolvedUrl = urlBuilder.build();
            // Rebuilds the path plus encoded query, for example
            // /sse/token?session_id=s1&channel=c1. This is the string handed to signedGetRequest,
            // so the signed string matches the request URL's path and query.
            StringBuilder sb = new StringBuilder();
            sb.append(resolvedUrl.encodedPath());
            String query = resolvedUrl.encodedQuery();
            if (query != null && !StringsKt.isBlank(query)) {
                sb.append('?');
                sb.append(query);
            }
            final String string = sb.toString();
            CrashUtils.checkExpressionValueIsNotNull(string, "toString(...)");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(resolvedUrl);
            requestBuilder.get();
            requestBuilder.addHeader("Authorization", "Bearer " + ((SuccessResult) accessTokenResult).token);
            requestBuilder.addHeader("Accept", "application/json");
            // Signing is given an empty byte body for this GET, and every header it returns is
            // added to the request.
            byte[] bArr = new byte[0];
            SessionRefresher sessionRefresher2 = sseTokenClient.tokenStore;
            Map<?, ?> signingHeaders = sessionRefresher2.signedGetRequest(string, bArr, "");
            for (Map.Entry<?, ?> entry : signingHeaders.entrySet()) {
                requestBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
            }
            Request request = requestBuilder.build();
            try {
                // The response is closed through closeFinally on every path: a throwable raised
                // while reading is passed in and then rethrown, and the normal path closes it
                // before returning.
                Response response = sseTokenClient.httpClient.newCall(request).execute();
                SseTokenResult result;
                try {
                    ResponseBody responseBody = response.body();
                    // A missing body becomes an empty string. The error parser then sees it as
                    // having no code or message. On a 2xx, new JSONObject("") throws
                    // JSONException, which ends up as a retryable request_failed:JSONException
                    // failure.
                    String bodyText = responseBody != null ? responseBody.string() : null;
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    boolean successful = response.isSuccessful();
                    int code = response.code();
                    if (!successful) {
                        // Retry-After is honoured only as whole seconds. For example "30" becomes
                        // 30000 ms, while an HTTP-date or any unparsable value gives null.
                        String retryAfter = response.headers().get("Retry-After");
                        Long seconds;
                        Long retryAfterMs;
                        if (retryAfter != null && (seconds = StringsKt.toLongOrNull(retryAfter)) != null) {
                            retryAfterMs = seconds * 1000;
                        } else {
                            retryAfterMs = null;
                        }
                        ParsedErrorBody parsedError = SseTokenClient.parseError(sseTokenClient, bodyText);
                        String rawCode = parsedError.code;
                        // The code is trimmed twice. detail keeps the trimmed raw code for the
                        // failure record even when errorCode is later cleared.
                        String detail = rawCode != null ? StringsKt.trim((CharSequence) rawCode).toString() : null;
                        String trimmedCode = detail != null ? StringsKt.trim((CharSequence) detail).toString() : null;
                        String errorCode = "";
                        if (trimmedCode != null) {
                            errorCode = trimmedCode;
                        }
                        // A blank code becomes null. account_restricted in any letter case is
                        // normalised to lowercase so that the exact comparisons below match it.
                        if (StringsKt.isBlank(errorCode)) {
                            errorCode = null;
                        } else {
                            ErrorCode invalidParams = ErrorCode.INVALID_PARAMS;
                            if (StringsKt.equals(errorCode, "account_restricted", true)) {
                                errorCode = "account_restricted";
                            }
                        }
                        // 429 and every 5xx status are transient. Such responses never yield a
                        // terminal code, whatever code the body carries.
                        boolean transientStatus = code == 429 || (500 <= code && code < 600);
                        String terminalCode;
                        // terminalCode stays set only for a non-transient status whose non-null
                        // code Analytics.isTerminalCode accepts.
                        if (transientStatus || errorCode == null || (terminalCode = StringsKt.trim((CharSequence) errorCode).toString()) == null
                                || !Analytics.isTerminalCode(terminalCode)) {
                            terminalCode = null;
                        }
                        ErrorCode invalidParams2 = ErrorCode.INVALID_PARAMS;
                        SseTokenFailed superseded = null;
                        // For account_restricted, the session is cleared with the session
                        // generation recorded on the access token. SupersededWriteOutcome means
                        // the session changed after this token was taken, so the error is
                        // downgraded to a retryable AUTH_RETRYABLE failure rather than ending the
                        // new session's connection.
                        if (CrashUtils.equalsNullSafe(terminalCode, "account_restricted")) {
                            SuccessResult access = (SuccessResult) accessTokenResult;
                            SessionClearReason terminalError = SessionClearReason.TERMINAL_AUTH_ERROR;
                            sessionRefresher2.getClass();
                            CrashUtils.checkParameterNotNull(access, "access");
                            if (CrashUtils.equalsNullSafe(sessionRefresher2.clearSession(terminalError, access.sessionGeneration), SupersededWriteOutcome.INSTANCE)) {
                                superseded = new SseTokenFailed(new SseTokenFailure(true, Integer.valueOf(code), "SSE token response superseded by session change", retryAfterMs, "AUTH_RETRYABLE", detail));
                            }
                        } else {
                            // Maps the three integrity codes to their ErrorCode. Any other
                            // terminal code leaves integrityCode null and skips the session step.
                            ErrorCode integrityCode = ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED;
                            if (!CrashUtils.equalsNullSafe(terminalCode, "client_integrity_reauth_required")) {
                                integrityCode = ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED;
                                if (!CrashUtils.equalsNullSafe(terminalCode, "client_integrity_upgrade_required")) {
                                    integrityCode = ErrorCode.CLIENT_INTEGRITY_BLOCKED;
                                    if (!CrashUtils.equalsNullSafe(terminalCode, "client_integrity_blocked")) {
                                        integrityCode = null;
                                    }
                                }
                            }
                            if (integrityCode != null) {
                                SuccessResult access = (SuccessResult) accessTokenResult;
                                String value = integrityCode.value;
                                // When terminalIntegrityError is not accepted, the response is
                                // treated as superseded and yields the same retryable failure as
                                // the account_restricted case.
                                if (!SessionRefresher.terminalIntegrityError(access, integrityCode, value).accepted) {
                                    superseded = new SseTokenFailed(new SseTokenFailure(true, Integer.valueOf(code), "SSE token response superseded by session change", retryAfterMs, "AUTH_RETRYABLE", detail));
                                }
                            }
                        }
                        if (superseded != null) {
                            result = superseded;
                        } else {
                            // Retryable when the status is transient, or when there is no terminal
                            // code and the body code is a retryable auth error. Example: 503 is
                            // retryable with a null code, while 403 with an accepted terminal code
                            // is not retryable and reports that code.
                            boolean retryable = transientStatus || terminalCode == null && CrashUtils.isRetryableAuthError(errorCode);
                            Integer status = Integer.valueOf(code);
                            String message = parsedError.message;
                            // Without a parsed message the status is used instead, for example
                            // "SSE token HTTP 403".
                            if (message == null) {
                                message = "SSE token HTTP " + code;
                            }
                            // The reported code is the terminal code, or a retryable auth code,
                            // and null otherwise; transient statuses never report a code.
                            if (!transientStatus) {
                                if (terminalCode != null) {
                                    errorCode = terminalCode;
                                } else if (errorCode == null || !CrashUtils.isRetryableAuthError(errorCode)) {
                                    errorCode = null;
                                }
                            } else {
                                errorCode = null;
                            }
                            result = new SseTokenFailed(new SseTokenFailure(retryable, status, message, retryAfterMs, errorCode, detail));
                        }
                    } else {
                        // Success needs non-blank token and expires_at, and optString yields ""
                        // for missing keys. A blank connection_id becomes null, and a cooldown_ms
                        // of zero or less, including a missing one where optLong gives 0, becomes
                        // null.
                        JSONObject jSONObject = new JSONObject(bodyText);
                        String token = jSONObject.optString("token");
                        String expiresAt = jSONObject.optString("expires_at");
                        CrashUtils.checkNotNull(token);
                        IssuedToken issuedToken = null;
                        if (!StringsKt.isBlank(token)) {
                            CrashUtils.checkNotNull(expiresAt);
                            if (!StringsKt.isBlank(expiresAt)) {
                                String connectionId = jSONObject.optString("connection_id");
                                String connection = StringsKt.isBlank(connectionId) ? null : connectionId;
                                long cooldownMs = jSONObject.optLong("cooldown_ms");
                                Long cooldown = cooldownMs > 0L ? Long.valueOf(cooldownMs) : null;
                                issuedToken = new IssuedToken(token, expiresAt, connection, cooldown);
                            }
                        }
                        if (issuedToken != null) {
                            result = new SseTokenIssued(issuedToken);
                        } else {
                            // A 2xx body without token or expires_at gives a non-retryable
                            // missing_fields failure that carries the status.
                            result = new SseTokenFailed(new SseTokenFailure(false, Integer.valueOf(code), "SSE token missing fields", null, "missing_fields", 16));
                        }
                    }
                } catch (Throwable th) {
                    CrashUtils.closeFinally(response, th);
                    throw th;
                }
                CrashUtils.closeFinally(response, null);
                return result;
            } catch (Exception e) {
                // Only IO and JSON failures become results. The reason names the exception's
                // simple class, for example request_failed:SocketTimeoutException, and falls back
                // to the full class name when the simple name is blank, as it is for anonymous
                // classes.
                if (!(e instanceof IOException) && !(e instanceof JSONException)) {
                    throw e;
                }
                String simpleName = e.getClass().getSimpleName();
                String reason = "request_failed:".concat(StringsKt.isBlank(simpleName) ? e.getClass().getName() : simpleName);
                return new SseTokenFailed(new SseTokenFailure(true, (Integer) null, "SSE token request failed", null, reason, 16));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
