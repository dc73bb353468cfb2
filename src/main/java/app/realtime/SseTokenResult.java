package app.realtime;

/**
 * Result of one SSE token request: either SseTokenIssued (the token) or SseTokenFailed (the
 * failure).
 */
public abstract class SseTokenResult {
}
