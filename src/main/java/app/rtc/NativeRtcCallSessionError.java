/*
 * An immutable error value with a required code and message, compared and hashed by both fields;
 * RtcCallSession hands it to a pending callback when a call fails.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class NativeRtcCallSessionError {
    public final String code;
    public final String message;

    public NativeRtcCallSessionError(final String code, final String message) {
        // Both arguments are checked before any field is set, so a null fails construction.
        CrashUtils.checkParameterNotNull(code, "code");
        CrashUtils.checkParameterNotNull(message, "message");
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeRtcCallSessionError)) {
            return false;
        }
        final NativeRtcCallSessionError nativeRtcCallSessionError = (NativeRtcCallSessionError)o;
        return CrashUtils.equalsNullSafe(this.code, nativeRtcCallSessionError.code) && CrashUtils.equalsNullSafe(this.message, nativeRtcCallSessionError.message);
    }

    @Override
    public final int hashCode() {
        // Equals code.hashCode() * 31 + message.hashCode(); for code "a" (97) and message "b" (98)
        // that is 3007 + 98 = 3105.
        return this.message.hashCode() + this.code.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "NativeRtcCallSessionError(code=" + this.code + ", message=" + this.message + ")";
    }
}
