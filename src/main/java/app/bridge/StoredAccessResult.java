package app.bridge;

/**
 * Outcome of a login handover whose access token was stored for the session it was read in; the
 * session id and token are what the integrity binding then uses.
 */
public final class StoredAccessResult {
    public final long sessionId;
    public final String accessToken;

    public StoredAccessResult(long sessionId, String accessToken) {
        this.sessionId = sessionId;
        this.accessToken = accessToken;
    }
}
