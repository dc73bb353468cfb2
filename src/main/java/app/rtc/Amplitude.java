/*
 * Immutable analytics event that carries a single float amplitude and compares, hashes and prints
 * by that value.
 */
package app.rtc;

import app.update.Analytics;

public final class Amplitude extends Analytics {
    public final float value;

    public Amplitude(float value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Amplitude)) {
            return false;
        }
        Amplitude amplitude = (Amplitude) obj;
        // Float.compare makes NaN equal to NaN and keeps 0.0f apart from -0.0f, which matches how
        // Float.hashCode behaves.
        return Float.compare(this.value, amplitude.value) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "Amplitude(value=" + this.value + ")";
    }
}
