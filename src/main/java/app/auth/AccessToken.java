/*
 * Immutable value pairing a token string with its expiry instant. The constructor rejects a null
 * token or expiry through CrashUtils, and equality, hashing and the text form all cover both
 * fields.
 */
package app.auth;

import java.time.Instant;

import app.crash3.CrashUtils;

public final class AccessToken {
    public AccessToken(String token, Instant expiresAt) {
        super();
        CrashUtils.checkParameterNotNull(token, "token");
        CrashUtils.checkParameterNotNull(expiresAt, "expiresAt");
        this.token = token;
        this.expiresAt = expiresAt;
    }
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessToken)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.token, (other instanceof AccessToken ? (AccessToken)other : null).token)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.expiresAt, (other instanceof AccessToken ? (AccessToken)other : null).expiresAt)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        // Combines the two field hashes as token hash times 31 plus expiry hash; the constructor
        // checks rejected null for both fields, so neither hashCode call can meet null.
        return this.token.hashCode() * 31 + this.expiresAt.hashCode();
    }
    @Override
    public String toString() {
        return "AccessToken(token=" + this.token + ", expiresAt=" + this.expiresAt + ')';
    }
    public final String token;
    public final Instant expiresAt;
}
