/*
 * Holds one recognised-speech frame as a value. Equality, hash and string form all cover both the
 * text and the final flag, and a null text equals only another null text.
 */
package app.rtc;

import app.crash3.CrashUtils;

/**
 * A control "stt" frame: recognised user speech, partial or final.
 */
public final class SttEvent extends ActionRef {
    public final String text;
    public final boolean isFinal;

    public SttEvent(String text, boolean isFinal) {
        this.text = text;
        this.isFinal = isFinal;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SttEvent)) {
            return false;
        }
        SttEvent sttEvent = (SttEvent) other;
        return CrashUtils.equalsNullSafe(this.text, sttEvent.text) && this.isFinal == sttEvent.isFinal;
    }

    @Override
    public final int hashCode() {
        // Example: text "hi" with isFinal true gives 3329 * 31 + 1231 = 104430, since
        // Boolean.hashCode(true) is 1231.
        return ((this.text == null ? 0 : this.text.hashCode()) * 31) + Boolean.hashCode(this.isFinal);
    }

    @Override
    public final String toString() {
        return "SttEvent(text=" + this.text + ", isFinal=" + this.isFinal + ")";
    }
}
