/*
 * Pairs an AggregateRecord with two long counters, sentCount and sentOverflow, as an immutable
 * value with field-wise equality, hashing and toString.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class FlushSnapshot {
    public final AggregateRecord record;
    public final long sentCount;
    public final long sentOverflow;

    /**
     * No argument is checked here, while hashCode dereferences record, so a snapshot with a null
     * record can still go through equals but not hashCode.
     */
    public FlushSnapshot(AggregateRecord aggregateRecord, long sentCount, long sentOverflow) {
        this.record = aggregateRecord;
        this.sentCount = sentCount;
        this.sentOverflow = sentOverflow;
    }

    /**
     * record goes through CrashUtils.equalsNullSafe and both counters through !=, so any
     * difference in either count makes two snapshots unequal.
     */
    @Override
    public final boolean equals(Object obj) {
        FlushSnapshot cls = this;
        if (cls == obj) return true;
        if (!(obj instanceof FlushSnapshot)) return false;
        FlushSnapshot cls2 = (FlushSnapshot) obj;
        AggregateRecord otherRecord = cls2.record;
        AggregateRecord ownRecord = cls.record;
        if (!CrashUtils.equalsNullSafe(ownRecord, otherRecord)) return false;
        if (cls.sentCount != cls2.sentCount) return false;
        if (cls.sentOverflow != cls2.sentOverflow) return false;
        return true;
    }

    /**
     * Computes ((record hash * 31 + hash of sentCount) * 31) + hash of sentOverflow, with
     * Long.hashCode folding each 64-bit counter into an int.
     */
    @Override
    public final int hashCode() {
        int hashCode = this.record.hashCode();
        hashCode = hashCode * 31;
        long value = this.sentCount;
        int valueHash = Long.hashCode(value);
        hashCode = (hashCode + valueHash) * 31;
        value = this.sentOverflow;
        valueHash = Long.hashCode(value);
        return hashCode + valueHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb6;
        StringBuilder append5;
        StringBuilder append3;
        StringBuilder append;
        sb6 = new StringBuilder("FlushSnapshot(record=");
        append5 = sb6.append(this.record);
        append5 = append5.append(", sentCount=");
        append3 = append5.append(this.sentCount);
        append = append3.append(", sentOverflow=");
        append = append.append(this.sentOverflow);
        append.append(')');
        return append.toString();
    }
}
