package app.auth;

/**
 * Values of the persisted session_state preference. TokenStore and SessionRefresher branch on the
 * ordinals (2 cleared, 3 and 4 quarantined, 5 suspended), so the order must stay.
 */
public enum PendingNavigation {
    UNKNOWN("unknown"),
    PERSISTED("persisted"),
    EXPLICITLY_CLEARED("explicitly_cleared"),
    LOGIN_WRITE_PENDING("login_write_pending"),
    LOGIN_WRITE_FAILED("login_write_failed"),
    STORAGE_SUSPENDED("storage_suspended");

    /**
     * The string stored under session_state.
     */
    public final String value;

    private PendingNavigation(String value) {
        this.value = value;
    }
}
