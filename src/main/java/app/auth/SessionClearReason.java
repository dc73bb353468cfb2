/*
 * Reasons a session can be cleared, each with the lowercase string used when the reason is
 * recorded.
 */
package app.auth;

public enum SessionClearReason {
    USER_LOGOUT("user_logout"),
    TERMINAL_AUTH_ERROR("terminal_auth_error"),
    TOKEN_STORE_FAILURE("token_store_failure"),
    LEGACY_UNSPECIFIED("legacy_unspecified");

    /**
     * Recorded by recordSessionClear as both the aggregate reason and lastClearReason.
     */
    public final String value;

    private SessionClearReason(String value) {
        this.value = value;
    }
}
