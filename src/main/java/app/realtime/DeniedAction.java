/*
 * ActionRef value for a refused action: the action, an error class and a reason, with equality,
 * hashing and text over all three fields.
 */
package app.realtime;

import actions.ActionRef;
import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class DeniedAction extends ActionRef {

    public final String action;

    public final String errorClass;

    public final String reason;

    public DeniedAction(String str, String str2, String str3) {
        this.action = str;
        this.errorClass = str2;
        this.reason = str3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeniedAction)) {
            return false;
        }
        DeniedAction deniedAction = (DeniedAction) obj;
        if (!CrashUtils.equalsNullSafe(this.action, deniedAction.action) || !CrashUtils.equalsNullSafe(this.errorClass, deniedAction.errorClass)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.reason, deniedAction.reason);
    }

    @Override
    public final int hashCode() {
        // Hashes action first, folds errorClass through HashUtil.hashCombine, then adds reason's
        // hash, in the same field order equals compares.
        return this.reason.hashCode() + HashUtil.hashCombine(this.errorClass, this.action.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        String str = this.action;
        String str2 = this.errorClass;
        String str3 = this.reason;
        // The text form is labelled "Denied(" rather than with the class name.
        StringBuilder sb = new StringBuilder("Denied(action=");
        sb.append(str);
        sb.append(", errorClass=");
        sb.append(str2);
        sb.append(", reason=");
        return b_2.e(sb, str3, ")");
    }
}
