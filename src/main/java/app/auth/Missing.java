/*
 * Singleton PrefValue marker for a preference value that is absent. Any two Missing objects
 * compare equal, and the constant hash keeps hashing consistent with that.
 */
package app.auth;

public final class Missing implements PrefValue {
    public static final Missing INSTANCE;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Missing)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // A fixed value is enough because every Missing instance is equal to every other.
        return -1908647713;
    }

    public final String toString() {
        return "Missing";
    }

    static {
        // Created once when the class loads and shared through INSTANCE.
        Missing missing = new Missing();
        INSTANCE = missing;
    }
}
