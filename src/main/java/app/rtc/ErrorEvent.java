/*
 * Immutable analytics event that carries an error code, a message and a recoverable flag, with
 * value equality over all three fields.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.update.Analytics;
import app.util.HashUtil;

public final class ErrorEvent extends Analytics {
    public final String code;
    public final String message;
    public final boolean recoverable;

    public ErrorEvent(String code, String message, boolean recoverable) {
        super();
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ErrorEvent)) {
            return false;
        }
        ErrorEvent errorEvent = (ErrorEvent) other;
        return CrashUtils.equalsNullSafe(this.code, errorEvent.code) && CrashUtils.equalsNullSafe(this.message, errorEvent.message) && this.recoverable == errorEvent.recoverable;
    }

    @Override
    public final int hashCode() {
        // Seeds with the hash of code times 31, folds in message through HashUtil.combineHash with
        // multiplier 31, then adds the Boolean hash of recoverable, so events that differ only in
        // that flag usually hash apart.
        return Boolean.hashCode(this.recoverable) + HashUtil.combineHash(this.message, this.code.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "ErrorEvent(code=" + this.code + ", message=" + this.message + ", recoverable=" + this.recoverable + ")";
    }
}
