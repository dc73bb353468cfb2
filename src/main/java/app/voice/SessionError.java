/*
 * Immutable value describing a failure tied to a recording session id, with equality, hashing and
 * text form over all three fields.
 */
package app.voice;

import androidx.activity.b_2;
import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

public final class SessionError {
    public final ErrorCode code;
    public final String message;
    public final String sessionId;

    public SessionError(String str, ErrorCode errorCode, String str2) {
        // Only sessionId is required; code and message may be null, and hashCode maps null to 0.
        CrashUtils.checkParameterNotNull(str, "sessionId");
        this.sessionId = str;
        this.code = errorCode;
        this.message = str2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionError)) {
            return false;
        }
        SessionError sessionError = (SessionError) obj;
        if (!CrashUtils.equalsNullSafe(this.sessionId, sessionError.sessionId)) {
            return false;
        }
        if (this.code != sessionError.code) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.message, sessionError.message)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines sessionId, code and message in that order with factor 31. With a null code and
        // message the result is sessionId.hashCode() * 961.
        return (this.message == null ? 0 : this.message.hashCode()) + (((this.code == null ? 0 : this.code.hashCode()) + (this.sessionId.hashCode() * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SessionError(sessionId=");
        sb.append(this.sessionId);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", message=");
        return b_2.e(sb, this.message, ")");
    }
}
