/*
 * Immutable access token held with its generation and an optional expiry time. Equality and
 * hashing cover all three fields.
 */
package app.auth;

import java.time.Instant;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class TransientAccessToken {
    public final long generation;
    public final String token;
    public final Instant expiresAt;

    public TransientAccessToken(long generation, String token, Instant expiresAt) {
        // The token is required, while expiresAt may be null.
        CrashUtils.checkParameterNotNull(token, "token");
        this.generation = generation;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransientAccessToken)) {
            return false;
        }
        TransientAccessToken transientAccessToken = (TransientAccessToken) other;
        long otherGeneration = transientAccessToken.generation;
        if (this.generation != otherGeneration) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.token, transientAccessToken.token)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.expiresAt, transientAccessToken.expiresAt);
    }

    public final int hashCode() {
        // Starts from the generation hash times 31 and folds in the token through
        // HashUtil.combine. It then adds the expiry hash, or 0 when expiresAt is null.
        int h = HashUtil.combine(this.token, Long.hashCode(this.generation) * 31, 31);
        return h + (this.expiresAt == null ? 0 : this.expiresAt.hashCode());
    }

    public final String toString() {
        // The output includes the raw token.
        return "TransientAccessToken(generation=" + this.generation + ", token=" + this.token + ", expiresAt=" + this.expiresAt + ")";
    }
}
