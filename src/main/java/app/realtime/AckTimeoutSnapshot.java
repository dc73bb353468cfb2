/*
 * Immutable value holder for a buffer size, page and handler readiness flags, and an in-flight age
 * in milliseconds. Equality covers all four fields, and the hash combines them with a 31
 * multiplier, so equal snapshots always hash alike.
 */
package app.realtime;

import app.util.HashUtil;

public final class AckTimeoutSnapshot {
    public final int bufferSize;
    public final long inflightAgeMs;
    public final boolean pageReady;
    public final boolean handlerReady;

    /**
     * Argument order is bufferSize, pageReady, handlerReady, inflightAgeMs, which differs from the
     * field order. Swapping the two adjacent booleans at a call site still compiles.
     */
    public AckTimeoutSnapshot(int bufferSize, boolean pageReady, boolean handlerReady, long inflightAgeMs) {
        this.bufferSize = bufferSize;
        this.pageReady = pageReady;
        this.handlerReady = handlerReady;
        this.inflightAgeMs = inflightAgeMs;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AckTimeoutSnapshot)) {
            return false;
        }
        AckTimeoutSnapshot ackTimeoutSnapshot = (AckTimeoutSnapshot) other;
        return this.bufferSize == ackTimeoutSnapshot.bufferSize && this.pageReady == ackTimeoutSnapshot.pageReady && this.handlerReady == ackTimeoutSnapshot.handlerReady && this.inflightAgeMs == ackTimeoutSnapshot.inflightAgeMs;
    }

    public int hashCode() {
        return Long.hashCode(this.inflightAgeMs) + HashUtil.combineBoolean(this.handlerReady, HashUtil.combineBoolean(this.pageReady, Integer.hashCode(this.bufferSize) * 31, 31), 31);
    }

    public String toString() {
        return "AckTimeoutSnapshot(bufferSize=" + this.bufferSize + ", pageReady=" + this.pageReady + ", handlerReady=" + this.handlerReady + ", inflightAgeMs=" + this.inflightAgeMs + ")";
    }
}
