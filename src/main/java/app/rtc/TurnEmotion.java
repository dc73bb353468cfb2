/*
 * ActionRef wrapping one turn emotion payload. Equality, hashing and the string form all delegate
 * to that payload.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class TurnEmotion extends ActionRef {
    public final NativeRtcTurnEmotionPayload payload;

    public TurnEmotion(NativeRtcTurnEmotionPayload payload) {
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TurnEmotion)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.payload, ((TurnEmotion) obj).payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode calls payload.hashCode directly, so it needs a non-null payload even though
        // equals is null-safe.
        return this.payload.hashCode();
    }

    @Override
    public final String toString() {
        return "TurnEmotion(payload=" + this.payload + ")";
    }
}
