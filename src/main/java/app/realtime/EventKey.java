/*
 * Immutable key made of an event, channel, session id and event type, with value equality. equals
 * compares the four fields null-safely in that order and returns false at the first mismatch.
 * hashCode folds the same four fields, so equal keys hash alike and the key can index a hash map
 * or set. toString lists the fields in declaration order.
 */
package app.realtime;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class EventKey {

    public final String event;

    public final String channel;

    public final String sessionId;

    public final String eventType;

    public EventKey(String event, String channel, String sessionId, String eventType) {
        this.event = event;
        this.channel = channel;
        this.sessionId = sessionId;
        this.eventType = eventType;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventKey)) {
            return false;
        }
        EventKey other2 = (EventKey) other;
        if (!CrashUtils.equalsNullSafe(this.event, other2.event)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.channel, other2.channel)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.sessionId, other2.sessionId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.eventType, other2.eventType)) {
            return false;
        }
        return true;
    }

    /**
     * Fields combine in the order event, channel, sessionId, eventType, with 31 as the multiplier,
     * matching the fields equals compares.
     */
    public final int hashCode() {
        return this.eventType.hashCode() + HashUtil.combineHash(this.sessionId, HashUtil.combineHash(this.channel, this.event.hashCode() * 31, 31), 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Key(event=");
        sb.append(this.event);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", sessionId=");
        sb.append(this.sessionId);
        sb.append(", eventType=");
        return b_2.e(sb, this.eventType, ")");
    }
}
