/*
 * Wraps one String as a PrefValue with value-based equality. Two Value objects are equal when
 * their strings match under CrashUtils.equalsNullSafe, and hashCode uses the string's own hash, so
 * equal values hash alike.
 */
package app.auth;

import androidx.activity.b_2;
import app.crash3.CrashUtils;

public final class Value implements PrefValue {
    public final String value;

    public Value(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Value)) {
            return false;
        }
        Value value = (Value) other;
        if (!CrashUtils.equalsNullSafe(this.value, value.value)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return b_2.e(new StringBuilder("Value(value="), this.value, ")");
    }
}
