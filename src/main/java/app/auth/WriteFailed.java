/*
 * Write-failure value carrying a required FailureReason, with equality and hashing based on that
 * reason alone.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class WriteFailed {
    public final FailureReason reason;

    public WriteFailed(FailureReason failureReason) {
        CrashUtils.checkParameterNotNull(failureReason, "reason");
        this.reason = failureReason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WriteFailed)) {
            return false;
        }
        // Compared by reference, so equality needs the same FailureReason instance.
        return this.reason == ((WriteFailed) other).reason;
    }

    public final int hashCode() {
        // The constructor rejects null, so reason can be hashed without a guard.
        return this.reason.hashCode();
    }

    public final String toString() {
        return "WriteFailed(reason=" + this.reason + ")";
    }
}
