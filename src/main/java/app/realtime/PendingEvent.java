/*
 * One SSE event bound to a channel and session while it waits for delivery, plus a mutable attempt
 * counter that starts at 0.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class PendingEvent {

    public final String channel;

    public final String sessionId;

    public final SseEvent event;

    /**
     * The only mutable field. Because equals and hashCode include it, it must not change while the
     * object is a key in a hash-based collection.
     */
    public int attempt;

    public PendingEvent(String str, String str2, SseEvent sseEvent) {
        // channel and sessionId are required; event is stored without a check.
        CrashUtils.checkParameterNotNull(str, "channel");
        CrashUtils.checkParameterNotNull(str2, "sessionId");
        this.channel = str;
        this.sessionId = str2;
        this.event = sseEvent;
        this.attempt = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingEvent)) {
            return false;
        }
        PendingEvent pendingEvent = (PendingEvent) obj;
        if (!CrashUtils.equalsNullSafe(this.channel, pendingEvent.channel) || !CrashUtils.equalsNullSafe(this.sessionId, pendingEvent.sessionId) || !CrashUtils.equalsNullSafe(this.event, pendingEvent.event)) {
            return false;
        }
        // Equal only when channel, session, event and attempt all match, so the same event at a
        // different attempt is a different value.
        return this.attempt == pendingEvent.attempt;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.attempt) + ((this.event.hashCode() + HashUtil.hashCombine(this.sessionId, this.channel.hashCode() * 31, 31)) * 31);
    }

    @Override
    public final String toString() {
        int i = this.attempt;
        String str = this.channel;
        String str2 = this.sessionId;
        SseEvent sseEvent = this.event;
        StringBuilder sb = new StringBuilder("PendingEvent(channel=");
        sb.append(str);
        sb.append(", sessionId=");
        sb.append(str2);
        sb.append(", event=");
        sb.append(sseEvent);
        sb.append(", attempt=");
        sb.append(i);
        sb.append(")");
        return sb.toString();
    }
}
