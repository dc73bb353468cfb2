/*
 * Pairs a read FailureReason, which may be null, with a required removal AccessResult, such as
 * SupersededState.INSTANCE, as an immutable value with equality, hashing and toString over both
 * fields.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class InvalidLegacyResult {
    public final FailureReason readReason;
    public final AccessResult removalResult;

    public InvalidLegacyResult(FailureReason failureReason, AccessResult accessResult) {
        // Only removalResult is checked; readReason is stored as given, and hashCode handles it as
        // nullable.
        CrashUtils.checkParameterNotNull(accessResult, "removalResult");
        this.readReason = failureReason;
        this.removalResult = accessResult;
    }

    /**
     * readReason is compared by reference with !=, and removalResult through equalsNullSafe, so
     * two results holding the same reason and SupersededState.INSTANCE are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InvalidLegacyResult)) return false;
        InvalidLegacyResult cls = (InvalidLegacyResult) obj;
        FailureReason readReason = cls.readReason;
        if (this.readReason != readReason) return false;
        AccessResult removalResult = this.removalResult;
        AccessResult otherRemovalResult = cls.removalResult;
        boolean sameRemoval = CrashUtils.equalsNullSafe(removalResult, otherRemovalResult);
        if (!sameRemoval) return false;
        return true;
    }

    /**
     * Unlike removalResult, readReason is never passed to d_2.x and may be null, so a null
     * readReason hashes as zero.
     */
    @Override
    public final int hashCode() {
        int hashCode = this.readReason == null ? 0 : this.readReason.hashCode();
        hashCode = hashCode * 31;
        AccessResult removalResult = this.removalResult;
        return hashCode + removalResult.hashCode();
    }

    /**
     * Labels the output InvalidLegacy(...) rather than using the class name.
     */
    @Override
    public final String toString() {
        StringBuilder sb2;
        StringBuilder append3;
        StringBuilder append;
        sb2 = new StringBuilder("InvalidLegacy(readReason=");
        append3 = sb2.append(this.readReason);
        append3 = append3.append(", removalResult=");
        append = append3.append(this.removalResult);
        append3 = append.append(')');
        return append3.toString();
    }
}
