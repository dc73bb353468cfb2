/*
 * An Analytics event carrying transcript text, which must be non-null, and whether that text is
 * final, with equality over both fields.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.update.Analytics;

public final class Transcript extends Analytics {
    public final String text;
    public final boolean isFinal;

    public Transcript(String text, boolean isFinal) {
        super();
        CrashUtils.checkParameterNotNull(text, "text");
        this.text = text;
        this.isFinal = isFinal;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Transcript)) {
            return false;
        }
        final Transcript transcript = (Transcript)o;
        return CrashUtils.equalsNullSafe(this.text, transcript.text) && this.isFinal == transcript.isFinal;
    }

    @Override
    public final int hashCode() {
        // Equals text.hashCode() * 31 plus 1231 for final or 1237 otherwise; final text "a" gives
        // 97 * 31 + 1231 = 4238.
        return Boolean.hashCode(this.isFinal) + this.text.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "Transcript(text=" + this.text + ", isFinal=" + this.isFinal + ")";
    }
}
