/*
 * Immutable record of the sink at the moment a probe timed out: buffered event count, page and
 * handler readiness, and probe age in ms. The timeout task copies these into the
 * realtime_probe_timeout tracking event.
 */
package app.realtime;

import app.util.HashUtil;

public final class ProbeTimeoutSnapshot {
    public final int bufferSize;
    public final boolean pageReady;
    /**
     * Holds the readiness from before the timeout, since the sink clears handlerReady in the same
     * locked step that builds this snapshot.
     */
    public final boolean handlerReady;
    public final long probeAgeMs;

    public ProbeTimeoutSnapshot(int i, boolean z, boolean z2, long j) {
        this.bufferSize = i;
        this.pageReady = z;
        this.handlerReady = z2;
        this.probeAgeMs = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProbeTimeoutSnapshot)) {
            return false;
        }
        ProbeTimeoutSnapshot probeTimeoutSnapshot = (ProbeTimeoutSnapshot) obj;
        if (this.bufferSize != probeTimeoutSnapshot.bufferSize || this.pageReady != probeTimeoutSnapshot.pageReady || this.handlerReady != probeTimeoutSnapshot.handlerReady) {
            return false;
        }
        return this.probeAgeMs == probeTimeoutSnapshot.probeAgeMs;
    }

    @Override
    public final int hashCode() {
        // Folds bufferSize, pageReady and handlerReady through HashUtil.hashCombineBoolean, then
        // adds the age's hash.
        return Long.hashCode(this.probeAgeMs) + HashUtil.hashCombineBoolean(this.handlerReady, HashUtil.hashCombineBoolean(this.pageReady, Integer.hashCode(this.bufferSize) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        int i = this.bufferSize;
        boolean z = this.pageReady;
        boolean z2 = this.handlerReady;
        long j = this.probeAgeMs;
        StringBuilder sb = new StringBuilder("ProbeTimeoutSnapshot(bufferSize=");
        sb.append(i);
        sb.append(", pageReady=");
        sb.append(z);
        sb.append(", handlerReady=");
        sb.append(z2);
        sb.append(", probeAgeMs=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
