/*
 * Marks a stored token as failed and carries a required FailureReason. Equality and hashing depend
 * on that reason alone: two instances are equal exactly when their reasons are the same object.
 * toString prints it as Failed(reason=...).
 */
package app.auth;

import app.crash3.CrashUtils;

public final class Failed2 implements StoredTokenState {
    public final FailureReason reason;

    public Failed2(FailureReason reason) {
        CrashUtils.checkParameterNotNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failed2)) {
            return false;
        }
        Failed2 failed = (Failed2) other;
        return this.reason == failed.reason;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
