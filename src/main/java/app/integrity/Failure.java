/*
 * One of the FetchOutcome results, alongside Response and Unauthorized, carrying a nullable HTTP
 * status and a reason string. A null status hashes as 0, and equality compares both fields
 * null-safely.
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class Failure implements FetchOutcome {

    public final Integer status;
    public final String reason;

    public Failure(Integer status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failure)) {
            return false;
        }
        Failure otherFailure = (Failure) other;
        if (!CrashUtils.equalsNullSafe(this.status, otherFailure.status)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, otherFailure.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.status == null ? 0 : this.status.hashCode();
        return (result * 31) + this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(status=" + this.status + ", reason=" + this.reason + ")";
    }
}
