/*
 * Immutable ActionRef call-end event identified only by its reason string, which drives equals,
 * hashCode and toString.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class CallEndEvent extends ActionRef {
    public final String reason;

    public CallEndEvent(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CallEndEvent)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, ((CallEndEvent) other).reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // reason is dereferenced directly here, so hashing needs a non-null reason and throws
        // NullPointerException otherwise.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.b_2.e(new StringBuilder("CallEnd(reason="), this.reason, ")");
    }
}
