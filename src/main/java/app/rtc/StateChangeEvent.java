/*
 * Analytics event that carries a single state name and equals another only when the names match;
 * its hashCode is the state string's own hash.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.update.Analytics;

public final class StateChangeEvent extends Analytics {
    public final String state;

    public StateChangeEvent(String state) {
        super();
        this.state = state;
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || ((other instanceof StateChangeEvent) && CrashUtils.equalsNullSafe(this.state, ((StateChangeEvent) other).state));
    }

    @Override
    public final int hashCode() {
        return this.state.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.b_2.e(new StringBuilder("StateChange(state="), this.state, ")");
    }
}
