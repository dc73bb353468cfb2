/*
 * Immutable key made of a generation and a token fingerprint, with value equality over both
 * fields.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class RefreshKey {
    public final long generation;
    /**
     * Must be non-null whenever the key is hashed, because hashCode dereferences it; a null
     * fingerprint throws NullPointerException when the key is hashed.
     */
    public final String tokenFingerprint;

    public RefreshKey(long generation, String tokenFingerprint) {
        this.generation = generation;
        this.tokenFingerprint = tokenFingerprint;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RefreshKey)) {
            return false;
        }
        RefreshKey refreshKey = (RefreshKey) other;
        long otherGeneration = refreshKey.generation;
        if (this.generation != otherGeneration) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.tokenFingerprint, refreshKey.tokenFingerprint);
    }

    public final int hashCode() {
        // Example: generation 2 and fingerprint "a" give 2 * 31 + 97 = 159.
        return (Long.hashCode(this.generation) * 31) + this.tokenFingerprint.hashCode();
    }

    public final String toString() {
        return "RefreshKey(generation=" + this.generation + ", tokenFingerprint=" + this.tokenFingerprint + ")";
    }
}
