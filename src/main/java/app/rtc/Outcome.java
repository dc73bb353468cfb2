package app.rtc;

import app.crash3.CrashUtils;

/**
 * The result of an RTC step as it is handed to a Java callback. value holds either what the step
 * produced or the failure made by CrashUtils.toFailure, whose exception exceptionOf returns.
 */
public final class Outcome {
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }

    /**
     * The exception of a failure value, or null for any other value.
     */
    public static Throwable exceptionOf(Object value) {
        if (value instanceof kotlin.Result.Failure) {
            return ((kotlin.Result.Failure) value).exception;
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Outcome && CrashUtils.equalsNullSafe(this.value, ((Outcome) other).value);
    }

    @Override
    public int hashCode() {
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value instanceof kotlin.Result.Failure ? this.value.toString() : "Success(" + this.value + ")";
    }
}
