/*
 * Analytics event holding an optional reason string. Two events are equal when their reasons
 * match, including when both reasons are null.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.update.Analytics;

public final class BargeInTrigger extends Analytics {
    public final String reason;

    public BargeInTrigger(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BargeInTrigger)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, ((BargeInTrigger) obj).reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.reason;
        // A null reason hashes to 0, in line with the null-safe comparison in equals.
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public final String toString() {
        // The printed label reads BargeInTriggered rather than the class name.
        return androidx.activity.b_2.e(new StringBuilder("BargeInTriggered(reason="), this.reason, ")");
    }
}
