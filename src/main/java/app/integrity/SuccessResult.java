/*
 * Signed-response outcome holding the JSON body of a successful request. Equality and hash defer
 * to the JSONObject itself, and toString renders as Success(data=...) with the object's JSON text.
 */
package app.integrity;

import app.crash3.CrashUtils;

import org.json.JSONObject;

public final class SuccessResult implements SignedResponse {
    public final JSONObject data;

    public SuccessResult(JSONObject data) {
        this.data = data;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SuccessResult)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.data, ((SuccessResult) other).data);
    }

    @Override
    public final int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public final String toString() {
        return "Success(data=" + this.data + ")";
    }
}
