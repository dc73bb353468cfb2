/*
 * Stateless integrity outcome used through the shared INSTANCE. Any Bound object equals any other,
 * and the fixed hash keeps that consistent with equals.
 */
package app.integrity;

public final class Bound implements IntegrityResult {
    public static final Bound INSTANCE = new Bound();

    @Override
    public final boolean equals(Object other) {
        return this == other || (other instanceof Bound);
    }

    @Override
    public final int hashCode() {
        return 1983855794;
    }

    @Override
    public final String toString() {
        return "Bound";
    }
}
