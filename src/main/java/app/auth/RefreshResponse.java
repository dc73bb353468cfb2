/*
 * Holds the three strings of a token refresh reply (an access token, its expiry text and a refresh
 * token) as an immutable value; SuccessResult2 wraps one alongside an HTTP code.
 */
package app.auth;

import androidx.activity.b_2;
import app.util.HashUtil;
import app.crash3.CrashUtils;

public final class RefreshResponse {
    public final String accessToken;
    public final String accessExpiresAt;
    public final String refreshToken;

    /**
     * Nothing is checked on construction, yet hashCode dereferences accessToken and refreshToken
     * directly, so both must be non-null for hashing; accessExpiresAt is the only field hashed
     * through HashUtil.combine.
     */
    public RefreshResponse(String accessToken, String accessExpiresAt, String refreshToken) {
        this.accessToken = accessToken;
        this.accessExpiresAt = accessExpiresAt;
        this.refreshToken = refreshToken;
    }

    /**
     * Compares accessToken, then accessExpiresAt, then refreshToken through
     * CrashUtils.equalsNullSafe and stops at the first mismatch, so fields holding null can still
     * be compared.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RefreshResponse)) return false;
        RefreshResponse cls = (RefreshResponse) obj;
        String otherAccessToken = cls.accessToken;
        String ownAccessToken = this.accessToken;
        boolean sameAccessToken = CrashUtils.equalsNullSafe(ownAccessToken, otherAccessToken);
        if (!sameAccessToken) return false;
        String ownExpiresAt = this.accessExpiresAt;
        String otherExpiresAt = cls.accessExpiresAt;
        boolean sameExpiresAt = CrashUtils.equalsNullSafe(ownExpiresAt, otherExpiresAt);
        if (!sameExpiresAt) return false;
        String refreshToken = cls.refreshToken;
        String refreshToken2 = this.refreshToken;
        boolean sameRefreshToken = CrashUtils.equalsNullSafe(refreshToken2, refreshToken);
        return sameRefreshToken;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.accessToken.hashCode();
        hashCode = hashCode * 31;
        hashCode = HashUtil.combine(this.accessExpiresAt, hashCode, 31);
        String refreshToken = this.refreshToken;
        return hashCode + refreshToken.hashCode();
    }

    /**
     * Writes all three values in order; the builder, refreshToken and the closing parenthesis are
     * passed to b_2.e for the final step.
     */
    @Override
    public final String toString() {
        StringBuilder sb;
        StringBuilder append;
        sb = new StringBuilder("RefreshResponse(accessToken=");
        append = sb.append(this.accessToken);
        append = append.append(", accessExpiresAt=");
        append = append.append(this.accessExpiresAt);
        append = append.append(", refreshToken=");
        return b_2.e(append, this.refreshToken, ")");
    }
}
