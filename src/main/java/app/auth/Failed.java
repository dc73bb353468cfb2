/*
 * Failure outcome of a store operation, one StoreResult variant, carrying a required FailureReason
 * that equality and hashing are based on.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class Failed implements StoreResult {
    public final FailureReason reason;

    public Failed(FailureReason failureReason) {
        CrashUtils.checkParameterNotNull(failureReason, "reason");
        this.reason = failureReason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Failed)) {
            return false;
        }
        // Reasons are compared by reference, so two Failed objects are equal only when they hold
        // the same FailureReason instance.
        return this.reason == ((Failed) obj).reason;
    }

    public final int hashCode() {
        // The reason is never null because the constructor rejects it, so no null guard is needed
        // here.
        return this.reason.hashCode();
    }

    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
