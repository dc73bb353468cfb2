/*
 * Analytics subtype carrying an error code and a message, compared by both fields.
 */
package app.rtc;

import app.update.Analytics;
import app.crash3.CrashUtils;

public final class VisemeError extends Analytics {
    public final String code;
    public final String message;

    public VisemeError(String str, String str2) {
        super();
        this.code = str;
        this.message = str2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VisemeError)) {
            return false;
        }
        VisemeError visemeError = (VisemeError) obj;
        return CrashUtils.equalsNullSafe(this.code, visemeError.code) && CrashUtils.equalsNullSafe(this.message, visemeError.message);
    }

    @Override
    public final int hashCode() {
        // equals is null-safe, but hashCode dereferences both fields, so code and message must be
        // non-null before the object is hashed or used as a map key.
        return this.message.hashCode() + (this.code.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("VisemeError(code=");
        sb.append(this.code);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(')');
        return sb.toString();
    }
}
