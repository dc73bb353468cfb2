/*
 * Singleton marker: equals treats every Superseded instance as equal, and hashCode returns a fixed
 * constant to match.
 */
package app.auth;

public final class Superseded {
    public static final Superseded SUPERSEDED = new Superseded();

    public final boolean equals(Object other) {
        return this == other || (other instanceof Superseded);
    }

    public final int hashCode() {
        return -902675547;
    }

    public final String toString() {
        return "Superseded";
    }
}
