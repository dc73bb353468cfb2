/*
 * Pairs a key identifier with the Base64 of a public key's encoded bytes.
 * DeviceKeyManager.currentDeviceKey fills keyId from the SHA-256 of those same bytes, so both
 * fields describe one key. Equality and hashing use both strings.
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class DeviceKey {

    public final String keyId;
    public final String publicKeySpkiBase64;

    public DeviceKey(String keyId, String publicKeySpkiBase64) {
        this.keyId = keyId;
        this.publicKeySpkiBase64 = publicKeySpkiBase64;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceKey)) {
            return false;
        }
        DeviceKey otherDeviceKey = (DeviceKey) other;
        if (!CrashUtils.equalsNullSafe(this.keyId, otherDeviceKey.keyId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.publicKeySpkiBase64, otherDeviceKey.publicKeySpkiBase64)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.keyId.hashCode();
        return (result * 31) + this.publicKeySpkiBase64.hashCode();
    }

    @Override
    public final String toString() {
        return "DeviceKey(keyId=" + this.keyId + ", publicKeySpkiBase64=" + this.publicKeySpkiBase64 + ")";
    }
}
