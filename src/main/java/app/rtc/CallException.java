/*
 * Checked exception carrying a string code beside its message, with getMessage returning the
 * stored message field.
 */
package app.rtc;

public final class CallException extends Exception {
    public final String code;
    public final String message;

    public CallException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
