package app.auth;

/**
 * Common type of keystore and cipher step results: a value on success or a failure with its
 * reason and phase.
 */
public interface KeyResult {
}
