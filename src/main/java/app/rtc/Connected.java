/*
 * Value type that carries one live2dEnabled flag as an Analytics subtype. Two instances are equal
 * exactly when their flags match, and hashCode is built from that same flag so it agrees with
 * equals.
 */
package app.rtc;

import app.update.Analytics;

public final class Connected extends Analytics {
    public final boolean live2dEnabled;

    public Connected(boolean live2dEnabled) {
        this.live2dEnabled = live2dEnabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Connected)) {
            return false;
        }
        Connected connected = (Connected) obj;
        if (this.live2dEnabled != connected.live2dEnabled) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so there are only two possible
        // hash values.
        return Boolean.hashCode(this.live2dEnabled);
    }

    @Override
    public final String toString() {
        return "Connected(live2dEnabled=" + this.live2dEnabled + ")";
    }
}
