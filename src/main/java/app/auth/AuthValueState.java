package app.auth;

/**
 * Common type of token field reads: a non-blank value, missing, or stored with the wrong type.
 */
public interface AuthValueState {
}
