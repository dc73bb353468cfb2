/*
 * Immutable value capturing a token generation together with the access and refresh tokens current
 * at that generation. Both token strings may be null. Equality and hashing cover all three fields.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class LogoutAuthSnapshot {
    /**
     * Generation that the two tokens belong to, compared exactly in equals.
     */
    public final long generation;
    public final String accessToken;
    public final String refreshToken;

    public LogoutAuthSnapshot(long generation, String accessToken, String refreshToken) {
        this.generation = generation;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogoutAuthSnapshot)) {
            return false;
        }
        LogoutAuthSnapshot logoutAuthSnapshot = (LogoutAuthSnapshot) other;
        long otherGeneration = logoutAuthSnapshot.generation;
        if (this.generation != otherGeneration) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.accessToken, logoutAuthSnapshot.accessToken)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.refreshToken, logoutAuthSnapshot.refreshToken);
    }

    public final int hashCode() {
        // Follows the usual 31-multiplier scheme: generation hash times 31, plus the access hash
        // (0 when null), times 31, plus the refresh hash (0 when null). Example: generation 1 with
        // both tokens null gives 1*31 = 31, then (31+0)*31 = 961, then 961+0 = 961.
        int hash = Long.hashCode(this.generation) * 31;
        String access = this.accessToken;
        int i = 0;
        int h = (hash + (access == null ? 0 : access.hashCode())) * 31;
        String refresh = this.refreshToken;
        if (refresh != null) {
            i = refresh.hashCode();
        }
        return h + i;
    }

    public final String toString() {
        return "LogoutAuthSnapshot(generation=" + this.generation + ", accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ")";
    }
}
