/*
 * Value object for an error code with an optional reason and action. Equality compares all three
 * strings null-safely.
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class StableError {

    public final String code;
    public final String reason;
    public final String action;

    public StableError(String code, String reason, String action) {
        this.code = code;
        this.reason = reason;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StableError)) {
            return false;
        }
        StableError otherStableError = (StableError) other;
        if (!CrashUtils.equalsNullSafe(this.code, otherStableError.code)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, otherStableError.reason)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.action, otherStableError.action)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // code is hashed directly, while a null reason or action contributes 0. For example, with
        // only code set the hash is code.hashCode() * 961.
        int result = this.code.hashCode();
        int result2 = (result * 31) + (this.reason == null ? 0 : this.reason.hashCode());
        int result3 = result2 * 31;
        return result3 + (this.action != null ? this.action.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("StableError(code=");
        sb.append(this.code);
        sb.append(", reason=");
        sb.append(this.reason);
        sb.append(", action=");
        return androidx.activity.b_2.e(sb, this.action, ")");
    }
}
