/*
 * Immutable outcome of a notification acknowledgement: whether it was delivered, an optional
 * reason, the raw reply, and an optional target count. It is compared, hashed and printed field by
 * field.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class NotificationAckDecision {
    public final boolean delivered;

    public final String reason;

    public final String raw;

    /**
     * Boxed so that a missing count can be null; equals treats two nulls as equal, and hashCode
     * counts null as 0.
     */
    public final Integer targets;

    public NotificationAckDecision(boolean z, String str, String str2, Integer num) {
        this.delivered = z;
        this.reason = str;
        this.raw = str2;
        this.targets = num;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationAckDecision)) {
            return false;
        }
        NotificationAckDecision notificationAckDecision = (NotificationAckDecision) obj;
        // All four fields must match; the primitive delivered flag is compared first.
        if (this.delivered != notificationAckDecision.delivered || !CrashUtils.equalsNullSafe(this.reason, notificationAckDecision.reason) || !CrashUtils.equalsNullSafe(this.raw, notificationAckDecision.raw)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.targets, notificationAckDecision.targets);
    }

    @Override
    public final int hashCode() {
        // Starts from delivered's hash times 31, folds reason then raw through
        // HashUtil.hashCombine, and adds the targets hash last.
        int iHashCombine = HashUtil.hashCombine(this.raw, HashUtil.hashCombine(this.reason, Boolean.hashCode(this.delivered) * 31, 31), 31);
        Integer num = this.targets;
        return iHashCombine + (num == null ? 0 : num.hashCode());
    }

    @Override
    public final String toString() {
        boolean z = this.delivered;
        String str = this.reason;
        String str2 = this.raw;
        Integer num = this.targets;
        StringBuilder sb = new StringBuilder("NotificationAckDecision(delivered=");
        sb.append(z);
        sb.append(", reason=");
        sb.append(str);
        sb.append(", raw=");
        sb.append(str2);
        sb.append(", targets=");
        sb.append(num);
        sb.append(")");
        return sb.toString();
    }
}
