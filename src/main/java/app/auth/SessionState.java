/*
 * Four possible states of an auth session.
 */
package app.auth;

public enum SessionState {
    ACTIVE,
    LOGIN_HANDOVER,
    SUSPENDED,
    CLEARED
}
