/*
 * Stateless singleton FetchOutcome marker. Any two Unauthorized objects are equal and share one
 * fixed hash code.
 */
package app.integrity;

public final class Unauthorized implements FetchOutcome {

    public static final Unauthorized instance = new Unauthorized();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Unauthorized)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 580190528;
    }

    @Override
    public final String toString() {
        return "Unauthorized";
    }
}
