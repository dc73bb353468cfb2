/*
 * Analytics event wrapping a required JSON diagnostics object. The constructor rejects null, so
 * hashCode can call data.hashCode without a check.
 */
package app.rtc;

import org.json.JSONObject;

import app.crash3.CrashUtils;
import app.update.Analytics;

public final class CaptureDiag extends Analytics {
    public final JSONObject data;

    public CaptureDiag(JSONObject data) {
        CrashUtils.checkParameterNotNull(data, "data");
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CaptureDiag)) {
            return false;
        }
        // Equality and hashing both delegate to the JSONObject itself.
        if (!CrashUtils.equalsNullSafe(this.data, ((CaptureDiag) obj).data)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public final String toString() {
        return "CaptureDiag(data=" + this.data + ")";
    }
}
