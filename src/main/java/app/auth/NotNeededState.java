/*
 * Stateless marker value: equals accepts any NotNeededState, hashCode is a fixed constant, and
 * toString returns NotNeeded, so INSTANCE and any other instance behave alike.
 */
package app.auth;

public final class NotNeededState {
    public static final NotNeededState INSTANCE = new NotNeededState();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NotNeededState)) return false;
        NotNeededState cls = (NotNeededState) obj;
        return true;
    }

    @Override
    public final int hashCode() {
        return 1707506873;
    }

    @Override
    public final String toString() {
        return "NotNeeded";
    }
}
