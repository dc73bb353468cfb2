package app.auth;

/**
 * Preference result whose reason is always PREFERENCE_TYPE_INVALID, set by the no-argument
 * constructor; hence any two instances are equal, and they share one hash and the same
 * Failed(reason=...) text.
 */
public final class PreferenceFailed implements PreferenceResult {
    public PreferenceFailed() {
        super();
        this.reason = FailureReason.PREFERENCE_TYPE_INVALID;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreferenceFailed)) {
            return false;
        }
        return this.reason == (other instanceof PreferenceFailed ? (PreferenceFailed)other : null).reason;
    }
    @Override
    public int hashCode() {
        return this.reason.hashCode();
    }
    @Override
    public String toString() {
        return "Failed(reason=" + this.reason + ')';
    }
    public final FailureReason reason;
}
