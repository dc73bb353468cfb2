package app.auth;

/**
 * Common type of session-state write outcomes: stored, superseded or failed.
 */
public interface FetchOutcome {
}
