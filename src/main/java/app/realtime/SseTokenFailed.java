/*
 * The failure case of a token result, wrapping one SseTokenFailure. Two instances are equal when
 * their failures are equal, and the hash is the failure's hash.
 */
package app.realtime;

import app.crash3.CrashUtils;
public final class SseTokenFailed extends SseTokenResult {
    public final SseTokenFailure error;

    public SseTokenFailed(SseTokenFailure error) {
        this.error = error;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SseTokenFailed)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.error, ((SseTokenFailed) other).error);
    }

    public int hashCode() {
        return this.error.hashCode();
    }

    public String toString() {
        return "Failure(error=" + this.error + ")";
    }
}
