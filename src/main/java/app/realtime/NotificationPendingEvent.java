/*
 * Holds one notification waiting for delivery to the web view: an event type, its data string and
 * a mutable retry counter. Equality, hashing and the string form all include the counter, so one
 * event compares unequal to itself once its attempt count changes.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class NotificationPendingEvent {
    public final String eventType;
    public final String data;
    /**
     * Starts at 0 and is raised by WebViewEventDispatcher.onAck on each failed delivery; because
     * equals and hashCode read it, the hash changes whenever it is raised.
     */
    public int attempt;

    public NotificationPendingEvent(String eventType, String data) {
        CrashUtils.checkParameterNotNull(eventType, "eventType");
        CrashUtils.checkParameterNotNull(data, "data");
        this.eventType = eventType;
        this.data = data;
        this.attempt = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationPendingEvent)) {
            return false;
        }
        NotificationPendingEvent notificationPendingEvent = (NotificationPendingEvent) obj;
        return CrashUtils.equalsNullSafe(this.eventType, notificationPendingEvent.eventType) && CrashUtils.equalsNullSafe(this.data, notificationPendingEvent.data) && this.attempt == notificationPendingEvent.attempt;
    }

    @Override
    public final int hashCode() {
        // Sums the attempt's hash with a combined hash of data, seeded with eventType's hash times
        // 31.
        return Integer.hashCode(this.attempt) + HashUtil.combineHash(this.data, this.eventType.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        int i = this.attempt;
        StringBuilder sb = new StringBuilder("NotificationPendingEvent(eventType=");
        sb.append(this.eventType);
        sb.append(", data=");
        sb.append(this.data);
        sb.append(", attempt=");
        sb.append(i);
        sb.append(")");
        return sb.toString();
    }
}
