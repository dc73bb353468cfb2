/*
 * Immutable pair of a generation and an access token that may be null, with value equality over
 * both.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class Stored {
    public final long generation;
    public final String accessToken;

    public Stored(long generation, String accessToken) {
        this.generation = generation;
        this.accessToken = accessToken;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Stored)) {
            return false;
        }
        Stored stored = (Stored) other;
        long otherGeneration = stored.generation;
        if (this.generation != otherGeneration) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.accessToken, stored.accessToken);
    }

    public final int hashCode() {
        // Example: generation 1 with a null token gives 1 * 31 + 0 = 31.
        return (Long.hashCode(this.generation) * 31) + (this.accessToken == null ? 0 : this.accessToken.hashCode());
    }

    public final String toString() {
        return "Stored(generation=" + this.generation + ", accessToken=" + this.accessToken + ")";
    }
}
