/*
 * Analytics subtype wrapping one VisemeSequence. Its equality and hash come from that sequence.
 */
package app.rtc;

import app.update.Analytics;
import app.crash3.CrashUtils;

public final class VisemeFrame extends Analytics {
    public final VisemeSequence frame;

    public VisemeFrame(VisemeSequence visemeSequence) {
        super();
        this.frame = visemeSequence;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof VisemeFrame) && CrashUtils.equalsNullSafe(this.frame, ((VisemeFrame) other).frame);
    }

    @Override
    public final int hashCode() {
        // frame must be non-null to be hashed, even though equals accepts a null frame.
        return this.frame.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("VisemeFrame(frame=");
        sb.append(this.frame);
        sb.append(')');
        return sb.toString();
    }
}
