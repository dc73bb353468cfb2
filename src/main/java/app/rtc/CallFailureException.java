/*
 * Checked exception with a string code and message, both returned as an error object when analyzer
 * start fails during viseme setup.
 */
package app.rtc;

public final class CallFailureException extends Exception {
    public final String code;
    public final String message;

    public CallFailureException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
