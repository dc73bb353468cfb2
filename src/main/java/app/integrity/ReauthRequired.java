/*
 * Stateless integrity outcome shared through INSTANCE. Any ReauthRequired equals any other, the
 * hash is fixed to match, and toString gives its bare name.
 */
package app.integrity;

public final class ReauthRequired implements IntegrityResult {
    public static final ReauthRequired INSTANCE = new ReauthRequired();

    @Override
    public final boolean equals(Object other) {
        return this == other || (other instanceof ReauthRequired);
    }

    @Override
    public final int hashCode() {
        return -467470746;
    }

    @Override
    public final String toString() {
        return "ReauthRequired";
    }
}
