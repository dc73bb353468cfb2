package app.auth;

import app.crash3.CrashUtils;

/**
 * Stored token state wrapping one required token string; two states are equal exactly when their
 * strings are equal, and the hash is the string's own hash, so the two stay consistent.
 */
public final class PresentTokenState implements StoredTokenState {
    public PresentTokenState(String token) {
        super();
        // Rejecting null here is what lets hashCode call token.hashCode() without a check.
        CrashUtils.checkParameterNotNull(token, "token");
        this.token = token;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PresentTokenState)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.token, (other instanceof PresentTokenState ? (PresentTokenState)other : null).token)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        return this.token.hashCode();
    }
    @Override
    public String toString() {
        return androidx.activity.b_2.e(new StringBuilder("Present(token="), this.token, ")");
    }
    public final String token;
}
