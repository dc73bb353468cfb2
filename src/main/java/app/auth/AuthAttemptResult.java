package app.auth;

/**
 * Common type of one refresh request attempt: the parsed response or a failure.
 */
public interface AuthAttemptResult {
}
