/*
 * Three outcomes for whether a token is present.
 */
package app.auth;

public enum TokenPresence {
    PRESENT,
    MISSING,
    FAILED
}
