package app.auth;

/**
 * Common type of access-token reads: present, missing or expired, or failed.
 */
public interface TokenStatus {
}
