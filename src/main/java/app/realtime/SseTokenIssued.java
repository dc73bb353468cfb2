/*
 * The success case of a token result, wrapping one IssuedToken. Two instances are equal when their
 * tokens are equal, and the hash is the token's hash.
 */
package app.realtime;

import app.crash3.CrashUtils;
public final class SseTokenIssued extends SseTokenResult {
    public final IssuedToken issued;

    public SseTokenIssued(IssuedToken issued) {
        this.issued = issued;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SseTokenIssued)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.issued, ((SseTokenIssued) other).issued);
    }

    public int hashCode() {
        return this.issued.hashCode();
    }

    public String toString() {
        return "Success(issued=" + this.issued + ")";
    }
}
