package app.auth;

import app.crash3.CrashUtils;

/**
 * Token status recording why a token could not be obtained. The reason is required at
 * construction, equality uses == on the reason, and the hash and Failed(reason=...) text depend on
 * it alone.
 */
public final class FailedState implements TokenStatus {
    public FailedState(FailureReason reason) {
        super();
        CrashUtils.checkParameterNotNull(reason, "reason");
        this.reason = reason;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FailedState)) {
            return false;
        }
        return this.reason == (other instanceof FailedState ? (FailedState)other : null).reason;
    }
    @Override
    public int hashCode() {
        return this.reason.hashCode();
    }
    @Override
    public String toString() {
        return "Failed(reason=" + this.reason + ')';
    }
    public final FailureReason reason;
}
