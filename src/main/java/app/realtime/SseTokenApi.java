package app.realtime;

/**
 * Source of SSE tokens that the connection manager holds; SseTokenClient is the one in use.
 */
public interface SseTokenApi {
}
