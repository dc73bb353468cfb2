/*
 * Carries the outcome of a voice operation as a payload, an error code and a message, compared and
 * hashed by all three.
 */
package app.voice;

import androidx.activity.b_2;
import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

public final class VoiceResult {
    public static final int DEFAULT_MASK = 0;
    public final Object data;
    public final ErrorCode error;
    public final String message;

    /**
     * Each set bit in i discards the matching argument before it is stored: 1 clears data, 2
     * clears the error code and 4 clears the message. With i = 6 only obj survives; DEFAULT_MASK
     * keeps all three.
     */
    public VoiceResult(Object obj, ErrorCode errorCode, String str, int i) {
        obj = (i & 1) != 0 ? null : obj;
        errorCode = (i & 2) != 0 ? null : errorCode;
        str = (i & 4) != 0 ? null : str;
        this.data = obj;
        this.error = errorCode;
        this.message = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VoiceResult)) {
            return false;
        }
        VoiceResult voiceResult = (VoiceResult) obj;
        if (!CrashUtils.equalsNullSafe(this.data, voiceResult.data)) {
            return false;
        }
        if (this.error != voiceResult.error) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.message, voiceResult.message)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        Object obj = this.data;
        int hashCode = 0;
        int hashCode2 = (obj == null ? 0 : obj.hashCode()) * 31;
        ErrorCode errorCode = this.error;
        // Null fields count as 0, so a result whose three fields are all null hashes to 0.
        int hashCode3 = (hashCode2 + (errorCode == null ? 0 : errorCode.hashCode())) * 31;
        String str = this.message;
        if (str != null) {
            hashCode = str.hashCode();
        }
        return hashCode3 + hashCode;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("VoiceResult(data=");
        sb.append(this.data);
        sb.append(", error=");
        sb.append(this.error);
        sb.append(", message=");
        return b_2.e(sb, this.message, ")");
    }
}
