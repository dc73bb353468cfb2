package app.auth;

/**
 * Common type of refresh-token reads: present, missing or failed.
 */
public interface StoredTokenState {
}
