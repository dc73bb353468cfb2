/*
 * Immutable value holding cipher text, its IV and the SecretKey that goes with them, compared
 * field by field. The key is required and the two strings may be null. Equality and hashing follow
 * the same three fields, so two instances built from equal parts are interchangeable as map keys.
 */
package app.auth;

import javax.crypto.SecretKey;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class EncryptedValue {
    public final String cipherText;
    public final String iv;
    public final SecretKey key;

    /**
     * Only the key is checked for null, so cipherText and iv may be null and are treated as
     * null-tolerant in equals and hashCode.
     */
    public EncryptedValue(String cipherText, String iv, SecretKey key) {
        CrashUtils.checkParameterNotNull(key, "key");
        this.cipherText = cipherText;
        this.iv = iv;
        this.key = key;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EncryptedValue)) {
            return false;
        }
        EncryptedValue encryptedValue = (EncryptedValue) other;
        String otherCipherText = encryptedValue.cipherText;
        if (!CrashUtils.equalsNullSafe(this.cipherText, otherCipherText)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.iv, encryptedValue.iv)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.key, encryptedValue.key);
    }

    public final int hashCode() {
        // Starts from the cipherText hash times 31 (0 when null) and folds in iv through
        // HashUtil.combine. The key is then added with no null guard, which holds because the
        // constructor rejects a null key.
        int hash = HashUtil.combine(this.iv, (this.cipherText == null ? 0 : this.cipherText.hashCode()) * 31, 31);
        return hash + this.key.hashCode();
    }

    public final String toString() {
        return "EncryptedValue(cipherText=" + this.cipherText + ", iv=" + this.iv + ", key=" + this.key + ")";
    }
}
