/*
 * Represents a missing stored token through the shared INSTANCE. Every Missing2 compares equal to
 * any other and hashes to the same fixed value, which keeps equals and hashCode consistent.
 */
package app.auth;

public final class Missing2 implements StoredTokenState {
    public static final Missing2 INSTANCE = new Missing2();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Missing2)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -806960311;
    }

    @Override
    public final String toString() {
        return "Missing";
    }
}
