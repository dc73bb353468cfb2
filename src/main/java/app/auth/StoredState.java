package app.auth;

/**
 * Refresh result carrying an optional repair reason that may be null; equality compares reasons
 * with ==, so two results without a reason are equal.
 */
public final class StoredState implements RefreshResult {
    public final FailureReason repairReason;
    
    public StoredState(final FailureReason repairReason) {
        this.repairReason = repairReason;
    }
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredState)) {
            return false;
        }
        final StoredState storedState = (StoredState)other;
        return this.repairReason == storedState.repairReason;
    }
    
    @Override
    public int hashCode() {
        final FailureReason repairReason = this.repairReason;
        int hashCode;
        // A null reason hashes to 0, keeping hashCode consistent with equals, where two null
        // reasons compare equal.
        if (repairReason == null) {
            hashCode = 0;
        } else {
            hashCode = repairReason.hashCode();
        }
        return hashCode;
    }
    
    @Override
    public String toString() {
        return "Stored(" + "repairReason=" + this.repairReason + ')';
    }
}
