/*
 * Value holder for one server-sent event: an optional id and event name plus required data text,
 * with equality and hashing over all three fields.
 */
package app.realtime;

import app.util.HashUtil;
import app.crash3.CrashUtils;
// SSE event data class.
public final class SseEvent {
    public final String id;
    public final String event;
    public final String data;

    /**
     * data must be non-null, while id and event may be null.
     */
    public SseEvent(String id, String event, String data) {
        CrashUtils.checkParameterNotNull(data, "data");
        this.id = id;
        this.event = event;
        this.data = data;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SseEvent)) {
            return false;
        }
        SseEvent outer = (SseEvent) other;
        String otherId = outer.id;
        String thisId = this.id;
        if (!CrashUtils.equalsNullSafe(thisId, otherId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.event, outer.event)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.data, outer.data)) {
            return false;
        }
        return true;
    }

    /**
     * Starts from 31 * hash(id), with null id as 0, folds in event through HashUtil.combineHash,
     * then adds the hash of data, which is never null.
     */
    @Override
    public final int hashCode() {
        int hash = (this.id == null ? 0 : this.id.hashCode()) * 31;
        int withEvent = HashUtil.combineHash(this.event, hash, 31);
        return this.data.hashCode() + withEvent;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SseEvent(id=");
        sb.append(this.id);
        sb.append(", event=");
        sb.append(this.event);
        sb.append(", data=");
        return androidx.activity.b_2.e(sb, this.data, ")");
    }
}
