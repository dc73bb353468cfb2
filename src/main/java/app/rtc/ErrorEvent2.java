/*
 * Immutable ActionRef error event holding a code, a message and a recoverable flag, with equality
 * covering all three fields.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class ErrorEvent2 extends ActionRef {
    public final String code;
    public final String message;
    public final boolean recoverable;

    public ErrorEvent2(String code, String message, boolean recoverable) {
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ErrorEvent2)) {
            return false;
        }
        ErrorEvent2 errorEvent2 = (ErrorEvent2) other;
        // All three must match, so events that differ only in recoverable are not equal.
        if (!CrashUtils.equalsNullSafe(this.code, errorEvent2.code) || !CrashUtils.equalsNullSafe(this.message, errorEvent2.message) || this.recoverable != errorEvent2.recoverable) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Adds the recoverable hash to a value built from message and code's hash times 31; code
        // is dereferenced directly, so it must be non-null.
        return Boolean.hashCode(this.recoverable) + HashUtil.hashAppend(this.message, this.code.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        // The printed label reads ErrorEvent, not the class name.
        StringBuilder sb = new StringBuilder("ErrorEvent(code=");
        sb.append((Object) this.code);
        sb.append(", message=");
        sb.append((Object) this.message);
        sb.append(", recoverable=");
        sb.append(this.recoverable);
        sb.append(')');
        return sb.toString();
    }
}
