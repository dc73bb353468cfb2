/*
 * Stateless signed-response outcome shared through INSTANCE. Equality is by type alone, so every
 * Discarded is equal and hashes to one fixed value.
 */
package app.integrity;

public final class Discarded implements SignedResponse {
    public static final Discarded INSTANCE = new Discarded();

    @Override
    public final boolean equals(Object other) {
        return this == other || (other instanceof Discarded);
    }

    @Override
    public final int hashCode() {
        return 1766041918;
    }

    @Override
    public final String toString() {
        return "Discarded";
    }
}
