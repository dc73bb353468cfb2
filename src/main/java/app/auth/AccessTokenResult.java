package app.auth;

/**
 * Common type of access-token lookups: a usable token or an error for the caller.
 */
public abstract class AccessTokenResult {
}
