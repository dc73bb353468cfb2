/*
 * Immutable failure state carrying a required FailureReason, with equality and hashing based on
 * that reason alone.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class FailedState2 {
    public final FailureReason reason;

    public FailedState2(FailureReason failureReason) {
        CrashUtils.checkParameterNotNull(failureReason, "reason");
        this.reason = failureReason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailedState2)) {
            return false;
        }
        // Reasons are compared by reference, so equality needs the very same FailureReason
        // instance.
        return this.reason == ((FailedState2) obj).reason;
    }

    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        // Uses the same "Failed(" prefix as Failed, so log text alone does not tell the two types
        // apart.
        return "Failed(reason=" + this.reason + ")";
    }
}
