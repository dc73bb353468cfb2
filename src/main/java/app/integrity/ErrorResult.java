/*
 * Signed-response outcome for a failed request: a required error code plus an optional message,
 * HTTP status, reason and action, any of which may be null. Equality compares all five fields, the
 * code by identity because it is an enum. hashCode folds the same fields in the same order, so
 * equal objects hash alike.
 */
package app.integrity;

import androidx.activity.b_2;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

import app.util.HashUtil;

public final class ErrorResult implements SignedResponse {
    public final String action;
    public final ErrorCode code;
    public final Integer httpStatus;
    public final String message;
    public final String reason;

    public ErrorResult(ErrorCode code, String message, Integer httpStatus, String reason, String action) {
        // Only the code is checked; a null code fails here before any field is assigned.
        CrashUtils.checkParameterNotNull(code, "code");
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
        this.reason = reason;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ErrorResult)) {
            return false;
        }
        ErrorResult errorResult = (ErrorResult) other;
        return this.code == errorResult.code && CrashUtils.equalsNullSafe(this.message, errorResult.message) && CrashUtils.equalsNullSafe(this.httpStatus, errorResult.httpStatus) && CrashUtils.equalsNullSafe(this.reason, errorResult.reason) && CrashUtils.equalsNullSafe(this.action, errorResult.action);
    }

    @Override
    public final int hashCode() {
        int messageHash = HashUtil.combineString(this.message, this.code.hashCode() * 31, 31);
        Integer status = this.httpStatus;
        // Each later field is added to the running hash and the sum is multiplied by 31, with a
        // null field counting as 0. The enum's hashCode is its identity hash, so hash values
        // differ between processes.
        int statusHash = (messageHash + (status == null ? 0 : status.hashCode())) * 31;
        String reasonText = this.reason;
        int reasonHash = (statusHash + (reasonText == null ? 0 : reasonText.hashCode())) * 31;
        String actionText = this.action;
        return reasonHash + (actionText != null ? actionText.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Renders as Error(code=..., message=..., httpStatus=..., reason=..., action=...), with
        // null fields printed as null.
        StringBuilder builder = new StringBuilder("Error(code=");
        builder.append(this.code);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(", httpStatus=");
        builder.append(this.httpStatus);
        builder.append(", reason=");
        builder.append(this.reason);
        builder.append(", action=");
        return b_2.e(builder, this.action, ")");
    }
}
