/*
 * Immutable integrity outcome that carries a free-text reason. Two instances are equal exactly
 * when their reasons match, compared null-safely, and toString renders as Blocked(reason=...).
 */
package app.integrity;

import androidx.activity.b_2;

import app.crash3.CrashUtils;

public final class Blocked implements IntegrityResult {
    public final String reason;

    public Blocked(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof Blocked) && CrashUtils.equalsNullSafe(this.reason, ((Blocked) other).reason);
    }

    @Override
    public final int hashCode() {
        // The hash comes straight from the reason text, so equal reasons give equal hashes, as
        // equals requires.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return b_2.e(new StringBuilder("Blocked(reason="), this.reason, ")");
    }
}
