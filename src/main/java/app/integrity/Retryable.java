/*
 * Integrity outcome carrying an optional delay, in milliseconds, before a retry. Equality compares
 * the delay null-safely.
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class Retryable implements IntegrityResult {
    public final Long retryAfterMs;

    public Retryable(Long retryAfterMs) {
        this.retryAfterMs = retryAfterMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof Retryable) && CrashUtils.equalsNullSafe(this.retryAfterMs, ((Retryable) other).retryAfterMs);
    }

    @Override
    public final int hashCode() {
        // A null delay hashes to 0; otherwise Long's hash is used, so Retryable(1500L) hashes to
        // 1500.
        Long value = this.retryAfterMs;
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return "Retryable(retryAfterMs=" + this.retryAfterMs + ")";
    }
}
