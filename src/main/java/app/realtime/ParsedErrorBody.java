/*
 * Immutable pair of a nullable error code and message with value equality, so two bodies with the
 * same code and message compare equal and hash alike.
 */
package app.realtime;

import app.crash3.CrashUtils;
// Parsed error response body.
public final class ParsedErrorBody {
    public final String code;
    public final String message;

    public ParsedErrorBody(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedErrorBody)) {
            return false;
        }
        ParsedErrorBody outer = (ParsedErrorBody) other;
        String otherCode = outer.code;
        String thisCode = this.code;
        if (!CrashUtils.equalsNullSafe(thisCode, otherCode)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.message, outer.message)) {
            return false;
        }
        return true;
    }

    /**
     * Computes 31 * hash(code) + hash(message), treating null as 0; for example, two null fields
     * give 0, consistent with equals treating nulls as equal.
     */
    @Override
    public final int hashCode() {
        int hash = (this.code == null ? 0 : this.code.hashCode()) * 31;
        return hash + (this.message != null ? this.message.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ParsedErrorBody(code=");
        sb.append(this.code);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(")");
        return sb.toString();
    }
}
