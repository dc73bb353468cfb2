/*
 * A value record of a request id, an order number and a start time in milliseconds, with equality
 * over all three.
 */
package app.bridge;

import androidx.activity.b_2;
import app.crash3.CrashUtils;

public final class PendingWechatRequest {
    public final String orderNo;
    /**
     * Milliseconds supplied by the caller; nothing here reads a clock.
     */
    public final long startedAtMs;
    public final String requestId;

    public PendingWechatRequest(String requestId, String orderNo, long startedAtMs) {
        this.requestId = requestId;
        this.orderNo = orderNo;
        this.startedAtMs = startedAtMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingWechatRequest)) {
            return false;
        }
        PendingWechatRequest pendingWechatRequest = (PendingWechatRequest) other;
        // Ids and order numbers are compared null-safely.
        if (!CrashUtils.equalsNullSafe(this.requestId, pendingWechatRequest.requestId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.orderNo, pendingWechatRequest.orderNo)) {
            return false;
        }
        // Start times must match exactly, to the millisecond.
        return this.startedAtMs == pendingWechatRequest.startedAtMs;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.requestId.hashCode() * 31;
        String order = this.orderNo;
        // The hash is (requestId hash * 31 + orderNo hash) * 31 + Long.hashCode(startedAtMs), with
        // a null orderNo counting as 0.
        return Long.hashCode(this.startedAtMs) + ((hashCode + (order == null ? 0 : order.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PendingWechatRequest(requestId=");
        sb.append(this.requestId);
        sb.append(", orderNo=");
        sb.append(this.orderNo);
        sb.append(", startedAtMs=");
        return b_2.d(sb, this.startedAtMs, ")");
    }
}
