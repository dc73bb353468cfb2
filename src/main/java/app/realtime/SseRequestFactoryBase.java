package app.realtime;

/**
 * Holder of the notifications stream that the connection manager owns; SseRequestFactory is the
 * one in use.
 */
public interface SseRequestFactoryBase {
}
