/*
 * An immutable value pairing a turn id with an emotion string and an optional visual emotion,
 * compared by all three fields; TurnEmotion2 wraps it as an event.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class NativeRtcTurnEmotionPayload
{
    public final String turnId;
    public final String emotion;
    public final VisualEmotion visualEmotion;

    public NativeRtcTurnEmotionPayload(final String turnId, final String emotion, final VisualEmotion visualEmotion) {
        // Nothing is checked here, but hashCode below needs turnId and emotion to be non-null.
        this.turnId = turnId;
        this.emotion = emotion;
        this.visualEmotion = visualEmotion;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeRtcTurnEmotionPayload)) {
            return false;
        }
        final NativeRtcTurnEmotionPayload nativeRtcTurnEmotionPayload = (NativeRtcTurnEmotionPayload)o;
        // The visual emotion is compared by reference, while the two strings use a null-safe
        // equality.
        return CrashUtils.equalsNullSafe(this.turnId, nativeRtcTurnEmotionPayload.turnId) && CrashUtils.equalsNullSafe(this.emotion, nativeRtcTurnEmotionPayload.emotion) && this.visualEmotion == nativeRtcTurnEmotionPayload.visualEmotion;
    }

    @Override
    public final int hashCode() {
        final int hashCode = this.turnId.hashCode() * 31;
        final int mixed = (hashCode + this.emotion.hashCode()) * 31;
        final VisualEmotion emotion = this.visualEmotion;
        // Computes (turnId.hashCode() * 31 + emotion.hashCode()) * 31 plus the visual emotion's
        // hash, which counts as 0 when the visual emotion is absent.
        return mixed + ((emotion == null) ? 0 : emotion.hashCode());
    }

    @Override
    public final String toString() {
        return "NativeRtcTurnEmotionPayload(turnId=" + this.turnId + ", emotion=" + this.emotion + ", visualEmotion=" + this.visualEmotion + ")";
    }
}
