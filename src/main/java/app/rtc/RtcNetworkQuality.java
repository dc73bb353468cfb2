/*
 * Immutable network quality snapshot for one uid. It holds transmit and receive quality scores,
 * the fraction of packets lost and the round-trip time, and compares, hashes and prints by those
 * values.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class RtcNetworkQuality {
    public final double fractionLost;
    public final int rtt;
    public final int rxQuality;
    public final String uid;
    public final int txQuality;

    public RtcNetworkQuality(String uid, int txQuality, int rxQuality, double fractionLost, int rtt) {
        this.uid = uid;
        this.txQuality = txQuality;
        this.rxQuality = rxQuality;
        this.fractionLost = fractionLost;
        this.rtt = rtt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtcNetworkQuality)) {
            return false;
        }
        RtcNetworkQuality rtcNetworkQuality = (RtcNetworkQuality) obj;
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, which matches
        // Double.hashCode.
        if (!CrashUtils.equalsNullSafe(this.uid, rtcNetworkQuality.uid) || this.txQuality != rtcNetworkQuality.txQuality || this.rxQuality != rtcNetworkQuality.rxQuality || Double.compare(this.fractionLost, rtcNetworkQuality.fractionLost) != 0 || this.rtt != rtcNetworkQuality.rtt) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds uid, txQuality, rxQuality and fractionLost, multiplying by 31 between steps. rtt
        // is added last without a multiply.
        int result = (Double.hashCode(this.fractionLost) + HashUtil.combineInt(this.rxQuality, HashUtil.combineInt(this.txQuality, this.uid.hashCode() * 31, 31), 31)) * 31;
        return Integer.hashCode(this.rtt) + result;
    }

    @Override
    public final String toString() {
        return "RtcNetworkQuality(uid=" + this.uid + ", txQuality=" + this.txQuality + ", rxQuality=" + this.rxQuality + ", fractionLost=" + this.fractionLost + ", rtt=" + this.rtt + ")";
    }
}
