/*
 * Describes a failed auth attempt as an AuthAttemptResult: an ErrorCode, a retryable flag, a
 * message, an optional HTTP code, an optional error class and optional JSON details. The
 * constructor's mask can blank the last two fields. equals, hashCode and toString all cover the
 * six fields in the same order.
 */
package app.auth;

import app.bridge.ErrorCode;
import org.json.JSONObject;
import app.util.HashUtil;
import app.crash3.CrashUtils;

public final class FailedResult2 implements AuthAttemptResult {
    public final ErrorCode code;
    public final boolean retryable;
    public final String message;
    public final Integer httpCode;
    public final String errorClass;
    public final JSONObject details;

    /** Bits 0x10 and 0x20 of {@code mask} drop errorClass and details respectively. */
    public FailedResult2(
            ErrorCode code,
            boolean retryable,
            String message,
            Integer httpCode,
            String errorClass,
            JSONObject details,
            int mask) {
        // Only bits 16 and 32 are read; for example, mask 48 stores both errorClass and details as
        // null, while mask 0 keeps the passed values.
        if ((mask & 16) != 0) {
            errorClass = null;
        }
        if ((mask & 32) != 0) {
            details = null;
        }
        this.code = code;
        this.retryable = retryable;
        this.message = message;
        this.httpCode = httpCode;
        this.errorClass = errorClass;
        this.details = details;
    }

    /**
     * code is compared with != rather than equalsNullSafe, so two codes match only when they are
     * the same instance; retryable also uses !=, and the other fields use equalsNullSafe.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FailedResult2)) return false;
        FailedResult2 cls = (FailedResult2) obj;
        ErrorCode otherCode = cls.code;
        if (this.code != otherCode) return false;
        if (this.retryable != cls.retryable) return false;
        if (!CrashUtils.equalsNullSafe(this.message, cls.message)) return false;
        if (!CrashUtils.equalsNullSafe(this.httpCode, cls.httpCode)) return false;
        if (!CrashUtils.equalsNullSafe(this.errorClass, cls.errorClass)) return false;
        if (!CrashUtils.equalsNullSafe(this.details, cls.details)) return false;
        return true;
    }

    /**
     * code is hashed with no null branch, so hashing needs a non-null code; httpCode, errorClass
     * and details each contribute 0 when null, and the JSONObject otherwise contributes its own
     * hashCode.
     */
    @Override
    public final int hashCode() {
        int hashCode = this.code.hashCode();
        hashCode = hashCode * 31;
        hashCode = HashUtil.combineBoolean(this.retryable, hashCode, 31);
        hashCode = HashUtil.combine(this.message, hashCode, 31);
        Integer httpCode = this.httpCode;
        int httpCodeHash = httpCode == null ? 0 : httpCode.hashCode();
        hashCode += httpCodeHash;
        hashCode = hashCode * 31;
        String errorClass = this.errorClass;
        int errorClassHash = errorClass == null ? 0 : errorClass.hashCode();
        hashCode += errorClassHash;
        hashCode = hashCode * 31;
        JSONObject jSONObject = this.details;
        int detailsHash = 0;
        if (jSONObject != null) {
            detailsHash = jSONObject.hashCode();
        }
        return hashCode + detailsHash;
    }

    /**
     * Labels the output Failed(...) rather than using the class name.
     */
    @Override
    public final String toString() {
        StringBuilder append;
        append = new StringBuilder("Failed(code=");
        append = append.append(this.code);
        append = append.append(", retryable=");
        append = append.append(this.retryable);
        append = append.append(", message=");
        append = append.append(this.message);
        append = append.append(", httpCode=");
        append = append.append(this.httpCode);
        append = append.append(", errorClass=");
        append = append.append(this.errorClass);
        append = append.append(", details=");
        append = append.append(this.details);
        append = append.append(')');
        return append.toString();
    }
}
