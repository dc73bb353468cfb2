package app.auth;

/**
 * Common type of key repair results: the re-encrypted value or a failure.
 */
public interface StoreResult {
}
