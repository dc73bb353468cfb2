/*
 * ActionRef that carries a call id, a token and the token's expiry as a string. It compares,
 * hashes and prints all three fields.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class TokenUpdate extends ActionRef {
    public final String callId;
    public final String expiresAt;
    public final String token;

    public TokenUpdate(String callId, String token, String expiresAt) {
        this.callId = callId;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TokenUpdate)) {
            return false;
        }
        TokenUpdate tokenUpdate = (TokenUpdate) obj;
        // Two updates are equal only when the call id, token and expiry all match null-safely.
        if (!CrashUtils.equalsNullSafe(this.callId, tokenUpdate.callId) || !CrashUtils.equalsNullSafe(this.token, tokenUpdate.token) || !CrashUtils.equalsNullSafe(this.expiresAt, tokenUpdate.expiresAt)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains callId * 31, then token through combineString, and adds expiresAt last. callId
        // and expiresAt have hashCode called directly.
        return this.expiresAt.hashCode() + HashUtil.combineString(this.token, this.callId.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return androidx.activity.b_2.e(new StringBuilder("TokenUpdate(callId=").append(this.callId).append(", token=").append(this.token).append(", expiresAt="), this.expiresAt, ")");
    }
}
