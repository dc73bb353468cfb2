/*
 * Five binding states; a session handover in SessionAction resets integrityState to PENDING.
 */
package app.auth;

public enum BindingState {
    PENDING,
    BOUND,
    REAUTH_REQUIRED,
    UPGRADE_REQUIRED,
    BLOCKED;

    private BindingState() {}
}
