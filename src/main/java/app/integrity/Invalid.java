package app.integrity;

import app.crash3.CrashUtils;

/**
 * A signed GET path refused before any request, with the stable reason code (see
 * ErrorCodes.KNOWN_CODES). The counterpart of ValidPath.
 */
public final class Invalid {
    public final String reason;

    public Invalid(String reason) {
        CrashUtils.checkParameterNotNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return (other instanceof Invalid) && CrashUtils.equalsNullSafe(this.reason, ((Invalid) other).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Invalid(reason=" + this.reason + ")";
    }
}
