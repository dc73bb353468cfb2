/*
 * Describes a failed token request: whether a retry makes sense, an optional numeric code, a
 * required message, an optional retry delay and two optional string codes. resolveCode picks one
 * string code for non-retryable failures and returns it only if Analytics.isKnownCode accepts it.
 * equals and hashCode cover all six fields.
 */
package app.realtime;

import app.bridge.ErrorCode;
import app.update.Analytics;
import app.util.HashUtil;
import app.crash3.CrashUtils;
import kotlin.text.StringsKt;

public final class SseTokenFailure {
    public final String authCode;
    public final Integer code;
    public final String message;
    public final Long retryAfterMs;
    public final boolean retryable;
    public final String serverCode;

    public SseTokenFailure(boolean retryable, Integer code, String message, Long retryAfterMs, String authCode, String serverCode) {
        CrashUtils.checkParameterNotNull(message, "message");
        this.retryable = retryable;
        this.code = code;
        this.message = message;
        this.retryAfterMs = retryAfterMs;
        this.authCode = authCode;
        this.serverCode = serverCode;
    }

    public final String resolveCode() {
        // A retryable failure never yields a code, whatever the two code fields hold.
        if (this.retryable) {
            return null;
        }
        String candidate = this.authCode;
        // authCode wins when it has non-blank text; otherwise serverCode is tried, and a blank
        // serverCode also counts as missing.
        if (candidate == null || StringsKt.isBlank(candidate)) {
            candidate = this.serverCode;
            if (candidate == null || StringsKt.isBlank(candidate)) {
                candidate = null;
            }
        }
        String resolved = null;
        if (candidate != null) {
            // Trimming runs before the comparison and the lookup. For example, authCode "  " with
            // serverCode " Account_Restricted " gives "account_restricted", which is returned only
            // if isKnownCode accepts it.
            CharSequence trimmed = StringsKt.trim((CharSequence) candidate);
            String normalized = trimmed.toString();
            if (normalized != null) {
                ErrorCode errorCode = ErrorCode.INVALID_PARAMS;
                // Any value that matches, ignoring case, "account_restricted" is replaced by
                // exactly that string before the known-code check.
                if (StringsKt.equals(normalized, "account_restricted", true)) {
                    normalized = "account_restricted";
                }
                // Any other value keeps its original case, so "Foo" and "foo" are looked up as
                // given.
                if (Analytics.isKnownCode(normalized)) {
                    resolved = normalized;
                }
            }
        }
        return resolved;
    }

    /**
     * Mask bit 16 drops authCode and bit 32 drops serverCode; retryAfterMs is always null here.
     * Mask 48 clears both codes, and mask 0 keeps both.
     */
    public SseTokenFailure(boolean retryable, Integer code, String message, String authCode, String serverCode, int mask) {
        this(retryable, code, message, null, (mask & 16) != 0 ? null : authCode, (mask & 32) != 0 ? null : serverCode);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SseTokenFailure)) {
            return false;
        }
        SseTokenFailure sseTokenFailure = (SseTokenFailure) other;
        return this.retryable == sseTokenFailure.retryable && CrashUtils.equalsNullSafe(this.code, sseTokenFailure.code) && CrashUtils.equalsNullSafe(this.message, sseTokenFailure.message) && CrashUtils.equalsNullSafe(this.retryAfterMs, sseTokenFailure.retryAfterMs) && CrashUtils.equalsNullSafe(this.authCode, sseTokenFailure.authCode) && CrashUtils.equalsNullSafe(this.serverCode, sseTokenFailure.serverCode);
    }

    /**
     * Combines the six fields in equals order with a 31 multiplier at each step, with null fields
     * adding 0, so equal failures hash alike.
     */
    public int hashCode() {
        int hash = Boolean.hashCode(this.retryable) * 31;
        Integer codeValue = this.code;
        int combined = HashUtil.combineHash(this.message, (hash + (codeValue == null ? 0 : codeValue.hashCode())) * 31, 31);
        Long retryAfter = this.retryAfterMs;
        int hash2 = (combined + (retryAfter == null ? 0 : retryAfter.hashCode())) * 31;
        String auth = this.authCode;
        int hash3 = (hash2 + (auth == null ? 0 : auth.hashCode())) * 31;
        String server = this.serverCode;
        return hash3 + (server != null ? server.hashCode() : 0);
    }

    public String toString() {
        return "SseTokenFailure(retryable=" + this.retryable + ", code=" + this.code + ", message=" + this.message + ", retryAfterMs=" + this.retryAfterMs + ", authCode=" + this.authCode + ", serverCode=" + this.serverCode + ")";
    }
}
