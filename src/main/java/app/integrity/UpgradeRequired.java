/*
 * Stateless singleton IntegrityResult marker. Any two UpgradeRequired objects are equal and share
 * one fixed hash code.
 */
package app.integrity;

public final class UpgradeRequired implements IntegrityResult {

    public static final UpgradeRequired instance = new UpgradeRequired();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpgradeRequired)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -828841969;
    }

    @Override
    public final String toString() {
        return "UpgradeRequired";
    }
}
