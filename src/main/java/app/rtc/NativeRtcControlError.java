/*
 * Pairs an optional error code with a required message. Equality and the hash both use the two
 * fields, and toString prints them.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class NativeRtcControlError {
    public final String code;
    public final String message;

    public NativeRtcControlError(String code, String message) {
        // Only the message is checked for null; the code may be null.
        CrashUtils.checkParameterNotNull(message, "message");
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeRtcControlError)) {
            return false;
        }
        NativeRtcControlError nativeError = (NativeRtcControlError) obj;
        if (!CrashUtils.equalsNullSafe(this.code, nativeError.code)) {
            return false;
        } else if (!CrashUtils.equalsNullSafe(this.message, nativeError.message)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // A null code adds 0. For example, code null with message "x" hashes to "x".hashCode().
        return this.message.hashCode() + ((this.code == null ? 0 : this.code.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "NativeRtcControlError(code=" + this.code + ", message=" + this.message + ")";
    }
}
