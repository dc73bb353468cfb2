/*
 * An Analytics event wrapping one required turn-emotion payload; equality and hash code both defer
 * to the payload, and toString labels the event TurnEmotion.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.update.Analytics;

public final class TurnEmotion2 extends Analytics {
    public final NativeRtcTurnEmotionPayload payload;

    public TurnEmotion2(final NativeRtcTurnEmotionPayload payload) {
        super();
        CrashUtils.checkParameterNotNull(payload, "payload");
        this.payload = payload;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TurnEmotion2)) {
            return false;
        }
        final TurnEmotion2 turnEmotion = (TurnEmotion2)o;
        return CrashUtils.equalsNullSafe(this.payload, turnEmotion.payload);
    }

    @Override
    public final int hashCode() {
        // Delegating keeps equal events hashing alike, and it fails if the payload's turn id or
        // emotion is null.
        return this.payload.hashCode();
    }

    @Override
    public final String toString() {
        return "TurnEmotion(payload=" + this.payload + ")";
    }
}
