package app.hooks;

import app.host.HostCallback;
import app.realtime.RealtimeNotifier;

/**
 * The hook a RealtimeNotifier gives its HeartbeatMonitor as heartbeatTimer. Its target is the
 * notifier, which the heartbeat timeout job reads back to reach the chat client.
 */
public final class NotifierHook extends HostCallback {
    public NotifierHook(RealtimeNotifier notifier) {
        super(notifier);
    }
}
