/*
 * Mutable in-memory form of the persisted diagnostics queue. PersistenceDiagnostics loads it,
 * changes the records list and counters in place, then writes it back. Equality and hashing cover
 * all three fields.
 */
package app.auth;

import java.util.ArrayList;
import java.util.List;

import app.crash3.CrashUtils;

public final class QueueState {
    /**
     * Holds AggregateRecord entries. The list itself is changed in place by set, add and remove.
     */
    public final List records;
    /**
     * Count of occurrences dropped because the record limit was reached. Kept at zero or above by
     * the code that changes it.
     */
    public long overflowCount;
    public String lastClearReason;

    /**
     * Takes an ArrayList so the records can be changed in place by the caller.
     */
    public QueueState(ArrayList records, long overflowCount, String lastClearReason) {
        this.records = records;
        this.overflowCount = overflowCount;
        this.lastClearReason = lastClearReason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QueueState)) {
            return false;
        }
        QueueState queueState = (QueueState) other;
        List list = queueState.records;
        if (!CrashUtils.equalsNullSafe(this.records, list)) {
            return false;
        }
        if (this.overflowCount != queueState.overflowCount) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.lastClearReason, queueState.lastClearReason);
    }

    public final int hashCode() {
        // Records hash times 31, plus the overflow hash, times 31, plus the clear-reason hash (0
        // when null). Example: an empty list (hash 1), overflow 0 and a null reason give (0 + 31)
        // * 31 = 961.
        int hash = (Long.hashCode(this.overflowCount) + this.records.hashCode() * 31) * 31;
        return (hash + (this.lastClearReason == null ? 0 : this.lastClearReason.hashCode()));
    }

    public final String toString() {
        return "QueueState(records=" + this.records + ", overflowCount=" + this.overflowCount + ", lastClearReason=" + this.lastClearReason + ")";
    }
}
