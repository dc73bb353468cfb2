/*
 * Refresh outcome holding one required failure reason. Two results are equal only when their
 * reasons are the same instance by ==, and the hash and the Failed(reason=...) text come from that
 * reason alone.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class FailedResult implements RefreshResult {
    public FailedResult(FailureReason reason) {
        super();
        CrashUtils.checkParameterNotNull(reason, "reason");
        this.reason = reason;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FailedResult)) {
            return false;
        }
        return this.reason == (other instanceof FailedResult ? (FailedResult)other : null).reason;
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
