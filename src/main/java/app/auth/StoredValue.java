/*
 * Successful StoreResult carrying the encrypted value and an optional repair reason. The value is
 * required, and the reason may be null. Equality and hashing cover both.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class StoredValue implements StoreResult {
    public final EncryptedValue value;
    public final FailureReason repairReason;

    public StoredValue(EncryptedValue encryptedValue, FailureReason failureReason) {
        CrashUtils.checkParameterNotNull(encryptedValue, "value");
        this.value = encryptedValue;
        this.repairReason = failureReason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredValue)) {
            return false;
        }
        StoredValue storedValue = (StoredValue) other;
        EncryptedValue encryptedValue = storedValue.value;
        // The repair reason is compared by reference, so null equals only null.
        return CrashUtils.equalsNullSafe(this.value, encryptedValue) && this.repairReason == storedValue.repairReason;
    }

    public final int hashCode() {
        return (this.value.hashCode() * 31) + (this.repairReason == null ? 0 : this.repairReason.hashCode());
    }

    public final String toString() {
        // Prints with the "Value(" prefix rather than the class name.
        return "Value(value=" + this.value + ", repairReason=" + this.repairReason + ")";
    }
}
