/*
 * Holds one script to run in the web view together with the callback to invoke once it has been
 * applied. The two fields are immutable, and equality and hashing use both of them.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;
import app.crash3.CrashUtils;

public final class Evaluation {
    public final String script;
    public final Function0 onApplied;

    public Evaluation(String script, Function0 onApplied) {
        this.script = script;
        this.onApplied = onApplied;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Evaluation)) {
            return false;
        }
        Evaluation that = (Evaluation) other;
        // Both fields are compared with the null-safe helper, so two evaluations are equal only
        // when the scripts match and the callbacks are equal by their own equals.
        if (!CrashUtils.equalsNullSafe(this.script, that.script)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.onApplied, that.onApplied);
    }

    @Override
    public final int hashCode() {
        // Hashing dereferences the script directly, so the script must be non-null. A null
        // callback adds 0 to the hash.
        int result = this.script.hashCode() * 31;
        Function0 callback = this.onApplied;
        return result + (callback == null ? 0 : callback.hashCode());
    }

    @Override
    public final String toString() {
        return "Evaluation(script=" + this.script + ", onApplied=" + this.onApplied + ")";
    }
}
