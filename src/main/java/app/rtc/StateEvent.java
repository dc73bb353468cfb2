package app.rtc;

import app.crash3.CrashUtils;

/**
 * A control "state" frame: the server's conversation state, passed to the page as it is.
 */
public final class StateEvent extends ActionRef {
    public final String state;

    public StateEvent(String state) {
        this.state = state;
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || ((other instanceof StateEvent) && CrashUtils.equalsNullSafe(this.state, ((StateEvent) other).state));
    }

    @Override
    public final int hashCode() {
        return this.state == null ? 0 : this.state.hashCode();
    }

    @Override
    public final String toString() {
        return "StateEvent(state=" + this.state + ")";
    }
}
