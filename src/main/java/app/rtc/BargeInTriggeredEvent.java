/*
 * Immutable ActionRef event carrying a barge-in reason string, where equality and hashing depend
 * only on that reason, so two events with the same reason compare equal.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class BargeInTriggeredEvent extends ActionRef {
    public final String reason;

    public BargeInTriggeredEvent(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BargeInTriggeredEvent)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, ((BargeInTriggeredEvent) other).reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null reason hashes to 0 instead of throwing, so an event built with no reason can
        // still go into hash sets and maps.
        String str = this.reason;
        return str == null ? 0 : str.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.b_2.e(new StringBuilder("BargeInTriggered(reason="), this.reason, ")");
    }
}
