package app.realtime;

/**
 * Release client that RealtimeNotifier is given for the chat channel; MediaTypeProvider is the
 * one in use.
 */
public interface PendingRecord {
}
