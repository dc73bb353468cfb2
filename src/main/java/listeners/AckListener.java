package listeners;

/**
 * Told by RealtimeSink when an event has failed its ack too often and was dropped from the buffer.
 */
public interface AckListener {
    void onPoisonDropped(String channel, String sessionId);
}
