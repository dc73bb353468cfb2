/*
 * Immutable result of a token issue: the token, an expiry string, a connection id and a cooldown
 * in milliseconds, the last two possibly null. equals compares all four fields, and hashCode mixes
 * them in the same order with multiplier 31, so equal tokens always hash alike.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class IssuedToken {

    public final String token;

    public final String expiresAt;

    public final String connectionId;

    public final Long cooldownMs;

    public IssuedToken(String token, String expiresAt, String connectionId, Long cooldownMs) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.connectionId = connectionId;
        this.cooldownMs = cooldownMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IssuedToken)) {
            return false;
        }
        IssuedToken other2 = (IssuedToken) other;
        if (!CrashUtils.equalsNullSafe(this.token, other2.token)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.expiresAt, other2.expiresAt)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.connectionId, other2.connectionId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.cooldownMs, other2.cooldownMs)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // token must be non-null here; hashing starts from its hash times 31.
        int hashCode = this.token.hashCode() * 31;
        int c = HashUtil.combineHash(this.expiresAt, hashCode, 31);
        String str = this.connectionId;
        // A null connectionId adds 0, and the running total is then multiplied by 31 before the
        // cooldown is added.
        int hashCode2 = (c + (str == null ? 0 : str.hashCode())) * 31;
        Long cooldownMs = this.cooldownMs;
        // A null cooldown and a cooldown of 0 both add 0, since the hash of Long 0 is 0, so those
        // tokens hash alike while equals still tells them apart.
        return hashCode2 + (cooldownMs != null ? cooldownMs.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("IssuedSseToken(token=");
        sb.append(this.token);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(", connectionId=");
        sb.append(this.connectionId);
        sb.append(", cooldownMs=");
        sb.append(this.cooldownMs);
        sb.append(")");
        return sb.toString();
    }
}
