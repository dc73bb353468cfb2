/*
 * Singleton marker whose instances all compare equal, exposed through INSTANCE.
 */
package app.auth;

public final class Superseded2 {
    public static final Superseded2 INSTANCE;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Superseded2)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // A constant is enough because any two instances are equal.
        return 934096928;
    }

    public final String toString() {
        // Prints "Superseded" rather than the class name.
        return "Superseded";
    }

    static {
        Superseded2 superseded = new Superseded2();
        INSTANCE = superseded;
    }
}
