package app.auth;

/**
 * Common type of access-token write and removal results: stored, superseded or failed.
 */
public interface AccessResult {
}
