package app.auth;

import java.time.Instant;

import app.crash3.CrashUtils;

/**
 * Token status holding a present token with an optional expiry; the constructor requires the
 * token, but expiresAt may be null.
 */
public final class PresentState implements TokenStatus {
    public PresentState(String token, Instant expiresAt) {
        super();
        CrashUtils.checkParameterNotNull(token, "token");
        this.token = token;
        this.expiresAt = expiresAt;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PresentState)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.token, (other instanceof PresentState ? (PresentState)other : null).token)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.expiresAt, (other instanceof PresentState ? (PresentState)other : null).expiresAt)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        // A null expiry contributes 0, so a state with token t and no expiry hashes to
        // t.hashCode() times 31. This matches equals, which treats two null expiries as equal
        // through the null-safe comparison.
        return this.token.hashCode() * 31 + (this.expiresAt == null ? 0 : this.expiresAt.hashCode());
    }
    @Override
    public String toString() {
        return "Present(token=" + this.token + ", expiresAt=" + this.expiresAt + ')';
    }
    public final String token;
    public final Instant expiresAt;
}
