/*
 * Holds one immutable aggregate row of eleven public final fields, with value equality, hashing
 * and a readable toString that all walk the fields in declaration order. The constructor stores
 * values as given after passing reason and status to CrashUtils.checkParameterNotNull.
 * copy$default builds a new record from an existing one, keeping the source fields selected by a
 * bit mask and taking occurrenceCount, lastSeenAt and recordVersion from its parameters when their
 * bits are clear. FlushSnapshot wraps one of these records together with two counters.
 */
package app.auth;

import androidx.activity.b_2;
import app.util.HashUtil;
import app.crash3.CrashUtils;

public final class AggregateRecord {
    public final String aggregateKey;
    public final String event;
    public final String errorClass;
    public final String action;
    public final String reason;
    public final String status;
    public final String authCode;
    public final long occurrenceCount;
    public final String firstSeenAt;
    public final String lastSeenAt;
    public final long recordVersion;

    public AggregateRecord(
            String aggregateKey,
            String event,
            String errorClass,
            String action,
            String reason,
            String status,
            String authCode,
            long occurrenceCount,
            String firstSeenAt,
            String lastSeenAt,
            long recordVersion) {
        // Only reason and status go through this check; aggregateKey and the other strings are
        // stored as passed, yet hashCode dereferences aggregateKey directly, so hashing needs a
        // non-null key.
        CrashUtils.checkParameterNotNull(reason, "reason");
        CrashUtils.checkParameterNotNull(status, "status");
        this.aggregateKey = aggregateKey;
        this.event = event;
        this.errorClass = errorClass;
        this.action = action;
        this.reason = reason;
        this.status = status;
        this.authCode = authCode;
        this.occurrenceCount = occurrenceCount;
        this.firstSeenAt = firstSeenAt;
        this.lastSeenAt = lastSeenAt;
        this.recordVersion = recordVersion;
    }

    /**
     * Each bit of {@code mask} takes the matching field from {@code aggregateRecord}; a cleared bit
     * uses the given value, or null for fields without a parameter.
     */
    public static AggregateRecord copy$default(
            AggregateRecord aggregateRecord,
            long occurrenceCount,
            String lastSeenAt,
            long recordVersion,
            int mask) {
        // Bits map to fields in declaration order: 1 aggregateKey, 2 event, 4 errorClass, 8
        // action, 16 reason, 32 status, 64 authCode, 128 occurrenceCount, 256 firstSeenAt, 512
        // lastSeenAt, 1024 recordVersion; noValue is the fallback for firstSeenAt because that
        // field has no parameter.
        String noValue = null;
        String string11;
        if ((mask & 1) != 0) {
            string11 = aggregateRecord.aggregateKey;
        } else {
            string11 = null;
        }
        String string12;
        if ((mask & 2) != 0) {
            string12 = aggregateRecord.event;
        } else {
            string12 = null;
        }
        String string13;
        if ((mask & 4) != 0) {
            string13 = aggregateRecord.errorClass;
        } else {
            string13 = null;
        }
        String string14;
        if ((mask & 8) != 0) {
            string14 = aggregateRecord.action;
        } else {
            string14 = null;
        }
        String string15;
        if ((mask & 16) != 0) {
            string15 = aggregateRecord.reason;
        } else {
            string15 = null;
        }
        String string16;
        if ((mask & 32) != 0) {
            string16 = aggregateRecord.status;
        } else {
            string16 = null;
        }
        String string17 = (mask & 64) != 0 ? aggregateRecord.authCode : null;
        // Example: mask 383 sets bits 1 through 64 plus 256, so every string except lastSeenAt
        // comes from the source record, and occurrenceCount, lastSeenAt and recordVersion come
        // from the parameters; the result differs from the source only in those three values.
        long l3 = (mask & 128) != 0 ? aggregateRecord.occurrenceCount : occurrenceCount;
        String string18 = (mask & 256) != 0 ? aggregateRecord.firstSeenAt : noValue;
        String string19;
        if ((mask & 512) != 0) {
            string19 = aggregateRecord.lastSeenAt;
        } else {
            string19 = lastSeenAt;
        }
        long l4 = (mask & 1024) != 0 ? aggregateRecord.recordVersion : recordVersion;
        // The checks run on the selected values, after the mask is applied, and cover all eight
        // strings except authCode, which matches authCode being the one string hashCode handles
        // with a null branch.
        CrashUtils.checkParameterNotNull(string11, "aggregateKey");
        CrashUtils.checkParameterNotNull(string12, "event");
        CrashUtils.checkParameterNotNull(string13, "errorClass");
        CrashUtils.checkParameterNotNull(string14, "action");
        CrashUtils.checkParameterNotNull(string15, "reason");
        CrashUtils.checkParameterNotNull(string16, "status");
        CrashUtils.checkParameterNotNull(string18, "firstSeenAt");
        CrashUtils.checkParameterNotNull(string19, "lastSeenAt");
        return new AggregateRecord(
                string11, string12, string13, string14, string15, string16, string17, l3, string18,
                string19, l4);
    }

    /**
     * Compares fields in declaration order and returns false at the first mismatch; strings go
     * through CrashUtils.equalsNullSafe and the two longs through ==, so records that differ only
     * in recordVersion are unequal.
     */
    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AggregateRecord)) {
            return false;
        }
        AggregateRecord other = (AggregateRecord) object;
        String aggregateKey = other.aggregateKey;
        if (!CrashUtils.equalsNullSafe(this.aggregateKey, aggregateKey)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.event, other.event)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.errorClass, other.errorClass)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.action, other.action)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.reason, other.reason)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.status, other.status)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.authCode, other.authCode)) {
            return false;
        }
        if (this.occurrenceCount != other.occurrenceCount) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.firstSeenAt, other.firstSeenAt)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.lastSeenAt, other.lastSeenAt)) {
            return false;
        }
        return this.recordVersion == other.recordVersion;
    }

    /**
     * Folds the fields in the same order equals compares them, using 31 as the multiplier;
     * aggregateKey is hashed with no null branch, authCode with one, and recordVersion is added
     * last without a further multiply.
     */
    @Override
    public final int hashCode() {
        int hash;
        hash = aggregateKey.hashCode();
        hash *= 31;
        hash = HashUtil.combine(event, hash, 31);
        hash = HashUtil.combine(errorClass, hash, 31);
        hash = HashUtil.combine(action, hash, 31);
        hash = HashUtil.combine(reason, hash, 31);
        hash = HashUtil.combine(status, hash, 31);
        String str2 = authCode;
        hash += str2 == null ? 0 : str2.hashCode();
        hash *= 31;
        hash += Long.hashCode(occurrenceCount);
        hash *= 31;
        hash = HashUtil.combine(firstSeenAt, hash, 31);
        hash = HashUtil.combine(lastSeenAt, hash, 31);
        return Long.hashCode(recordVersion) + hash;
    }

    /**
     * Writes every field as name=value inside AggregateRecord(...); the builder, recordVersion and
     * the closing parenthesis are passed to b_2.d for the final step.
     */
    @Override
    public final String toString() {
        StringBuilder append;
        append = new StringBuilder("AggregateRecord(aggregateKey=");
        append = append.append(this.aggregateKey);
        append = append.append(", event=");
        append = append.append(this.event);
        append = append.append(", errorClass=");
        append = append.append(this.errorClass);
        append = append.append(", action=");
        append = append.append(this.action);
        append = append.append(", reason=");
        append = append.append(this.reason);
        append = append.append(", status=");
        append = append.append(this.status);
        append = append.append(", authCode=");
        append = append.append(this.authCode);
        append = append.append(", occurrenceCount=");
        append = append.append(this.occurrenceCount);
        append = append.append(", firstSeenAt=");
        append = append.append(this.firstSeenAt);
        append = append.append(", lastSeenAt=");
        append = append.append(this.lastSeenAt);
        append = append.append(", recordVersion=");
        return b_2.d(append, this.recordVersion, ")");
    }
}
