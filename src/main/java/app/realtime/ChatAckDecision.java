/*
 * Immutable result of classifying a page reply: a status word, an optional code, and the raw reply
 * text as the parser capped it. Equality and text form cover all three fields.
 */
package app.realtime;

import androidx.activity.b_2;
import app.crash3.CrashUtils;

public final class ChatAckDecision {

    public final String status;

    public final String code;

    public final String raw;

    public ChatAckDecision(String str, String str2, String str3) {
        // Only raw is checked for null here; status and code are stored as given, and code is null
        // whenever the reply carried none.
        CrashUtils.checkParameterNotNull(str3, "raw");
        this.status = str;
        this.code = str2;
        this.raw = str3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatAckDecision)) {
            return false;
        }
        ChatAckDecision chatAckDecision = (ChatAckDecision) obj;
        if (!CrashUtils.equalsNullSafe(this.status, chatAckDecision.status) || !CrashUtils.equalsNullSafe(this.code, chatAckDecision.code)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.raw, chatAckDecision.raw);
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.status.hashCode() * 31;
        String str = this.code;
        // Folds status, then code (a null code counts as 0), then raw with factor 31, so decisions
        // that are equal give equal hashes.
        return this.raw.hashCode() + ((iHashCode + (str == null ? 0 : str.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        String str = this.status;
        String str2 = this.code;
        String str3 = this.raw;
        StringBuilder sb = new StringBuilder("ChatAckDecision(status=");
        sb.append(str);
        sb.append(", code=");
        sb.append(str2);
        sb.append(", raw=");
        return b_2.e(sb, str3, ")");
    }
}
