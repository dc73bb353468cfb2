/*
 * Analytics subtype that carries a non-null reason string. The constructor rejects null through
 * CrashUtils, equality compares reason, and hashCode is reason.hashCode(), so equal instances
 * always hash alike.
 */
package app.rtc;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.update.Analytics;

public final class Ended extends Analytics {
    public final String reason;

    public Ended(String reason) {
        // A null reason fails here, before the field is assigned, so hashCode can call
        // reason.hashCode() without a null check.
        CrashUtils.checkParameterNotNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Ended)) {
            return false;
        }
        Ended ended = (Ended) obj;
        if (!CrashUtils.equalsNullSafe(this.reason, ended.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return b_2.e(new StringBuilder("Ended(reason="), this.reason, ")");
    }
}
