/*
 * Analytics subtype carrying the RemoteStreamStatus given as the reason for a viseme reset.
 */
package app.rtc;

import app.update.Analytics;

public final class VisemeReset extends Analytics {
    public final RemoteStreamStatus reason;

    public VisemeReset(RemoteStreamStatus remoteStreamStatus) {
        super();
        this.reason = remoteStreamStatus;
    }

    @Override
    public final boolean equals(Object other) {
        // reason is compared by reference, and hashCode requires it to be non-null.
        return this == other || ((other instanceof VisemeReset) && this.reason == ((VisemeReset) other).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("VisemeReset(reason=");
        sb.append(this.reason);
        sb.append(')');
        return sb.toString();
    }
}
