/*
 * An IOException carrying a string error code plus a required message, which getMessage returns
 * from its own field rather than from the superclass.
 */
package app.bridge;

import java.io.IOException;

import app.crash3.CrashUtils;

public final class BridgeException extends IOException {
    public final String code;
    public final String message;

    public BridgeException(String code, String message) {
        super(message);
        CrashUtils.checkParameterNotNull(message, "message");
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
