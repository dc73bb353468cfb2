package app.realtime;

/**
 * Holder of the chat event stream that RealtimeNotifier is given; ActiveCallHolder is the one in
 * use.
 */
public interface NavigationCallback {
}
