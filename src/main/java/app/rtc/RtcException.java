/*
 * Checked exception that carries a code string next to its message. getMessage returns the stored
 * message, and the constructor checks that message is not null.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class RtcException extends Exception {
    public final String code;
    public final String message;

    public RtcException(String code, String message) {
        super(message);
        CrashUtils.checkParameterNotNull(message, "message");
        this.code = code;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        return this.message;
    }
}
