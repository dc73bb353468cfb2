package app.auth;

/**
 * Single shared PrefValue for a preference stored with a non-string type. All instances are equal.
 */
public final class PrefInvalid implements PrefValue {
    public static final PrefInvalid INSTANCE = new PrefInvalid();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof PrefInvalid;
    }

    public final int hashCode() {
        // Constant hash, consistent with all instances being equal.
        return -1465283120;
    }

    public final String toString() {
        return "Invalid";
    }
}
