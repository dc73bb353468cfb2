/*
 * Immutable ActionRef hello event wrapping a NativeRtcHelloPayload, with equality, hashing and
 * text all delegating to that payload.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class HelloEvent extends ActionRef {
    public final NativeRtcHelloPayload payload;

    public HelloEvent(NativeRtcHelloPayload payload) {
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HelloEvent)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.payload, ((HelloEvent) other).payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls payload.hashCode directly, so the payload must be non-null.
        return this.payload.hashCode();
    }

    @Override
    public final String toString() {
        return "Hello(payload=" + this.payload + ')';
    }
}
