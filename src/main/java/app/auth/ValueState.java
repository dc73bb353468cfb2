package app.auth;

import app.crash3.CrashUtils;

/**
 * Auth value state carrying one required string; equality and hash depend only on that string, so
 * two ValueStates with the same text are interchangeable, for example as map keys or set members.
 */
public final class ValueState implements AuthValueState {
    public ValueState(String value) {
        super();
        // Rejecting null here keeps hashCode free of a null check.
        CrashUtils.checkParameterNotNull(value, "value");
        this.value = value;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValueState)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.value, (other instanceof ValueState ? (ValueState)other : null).value)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
    @Override
    public String toString() {
        return androidx.activity.b_2.e(new StringBuilder("Value(value="), this.value, ")");
    }
    public final String value;
}
