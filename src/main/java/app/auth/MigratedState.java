/*
 * Stateless marker value: equals accepts any MigratedState, hashCode is a fixed constant, and
 * toString returns Migrated, so INSTANCE and any other instance behave alike.
 */
package app.auth;

public final class MigratedState {
    public static final MigratedState INSTANCE = new MigratedState();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MigratedState)) return false;
        MigratedState cls = (MigratedState) obj;
        return true;
    }

    @Override
    public final int hashCode() {
        return 545409448;
    }

    @Override
    public final String toString() {
        return "Migrated";
    }
}
