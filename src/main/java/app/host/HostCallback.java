package app.host;

import app.realtime.RealtimeConnectionManager;
import app.realtime.RealtimeEngine;
import listeners.AckListener;

/**
 * Callback bound to its owner, kept in target. Given to the sink by RealtimeEngine, a poison drop
 * makes the engine drop its stream and reconnect through the retry path with reason
 * "sink_poison_drop", so the server sends again from the stored cursor.
 */
public class HostCallback implements AckListener {
    public final Object target;

    public HostCallback(Object target) {
        this.target = target;
    }

    @Override
    public void onPoisonDropped(String channel, String sessionId) {
        Object owner = this.target;
        if (owner instanceof RealtimeEngine) {
            RealtimeConnectionManager manager = ((RealtimeEngine) owner).getEngine();
            // teardown clears connected and connecting first; otherwise the guard in connect
            // would refuse the retry.
            manager.teardown("sink_poison_drop");
            manager.retry("sink_poison_drop", null);
        }
    }
}
