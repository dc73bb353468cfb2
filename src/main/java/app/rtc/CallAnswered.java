/*
 * Holds the details of an answered call: the call id, the connection time as text and the pickup
 * delay in milliseconds. Equality compares all three fields, the hash is built from the same
 * three, and toString produces a readable summary.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class CallAnswered extends ActionRef {
    public final String callId;
    public final String connectedAt;
    public final long pickupDelayMs;

    public CallAnswered(String callId, String connectedAt, long pickupDelayMs) {
        this.callId = callId;
        this.connectedAt = connectedAt;
        this.pickupDelayMs = pickupDelayMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CallAnswered)) {
            return false;
        }
        CallAnswered rhs = (CallAnswered) other;
        // equalsNullSafe treats two null ids as equal, so comparing two calls with no id does not
        // throw.
        if (!CrashUtils.equalsNullSafe(this.callId, rhs.callId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.connectedAt, rhs.connectedAt)) {
            return false;
        }
        return this.pickupDelayMs == rhs.pickupDelayMs;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order, as (callId hash * 31 + connectedAt hash) * 31 +
        // Long.hashCode(pickupDelayMs).
        int result = this.callId.hashCode() * 31;
        result = (result + this.connectedAt.hashCode()) * 31;
        return Long.hashCode(this.pickupDelayMs) + result;
    }

    @Override
    public final String toString() {
        // The text starts with "Answered(" rather than the class name.
        StringBuilder sb = new StringBuilder("Answered(callId=")
            .append(this.callId)
            .append(", connectedAt=")
            .append(this.connectedAt)
            .append(", pickupDelayMs=");
        sb.append(this.pickupDelayMs);
        sb.append(")");
        return sb.toString();
    }
}
