/*
 * Stateless AccessResult marker: any SupersededState equals any other, all hash to one fixed
 * constant, and toString returns Superseded; INSTANCE is the shared value.
 */
package app.auth;

public final class SupersededState implements AccessResult {
    public static final SupersededState INSTANCE = new SupersededState();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SupersededState)) return false;
        SupersededState cls = (SupersededState) obj;
        return true;
    }

    @Override
    public final int hashCode() {
        return 1694791805;
    }

    @Override
    public final String toString() {
        return "Superseded";
    }
}
