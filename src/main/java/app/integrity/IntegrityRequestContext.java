/*
 * Holds three request-describing strings as a value object with field-wise equality: the content
 * type, the client app version and the native-RTC-capable marker. All three are required to be
 * non-null at construction, so equals, hashCode and toString use them without null branches.
 */
package app.integrity;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class IntegrityRequestContext {

    public final String contentType;
    public final String clientAppVersion;
    /**
     * This is kept as a string rather than a boolean and compared by exact text, so "1" and "true"
     * count as different contexts.
     */
    public final String nativeRtcCapable;

    public IntegrityRequestContext(
            String contentType,
            String clientAppVersion,
            String nativeRtcCapable) {
        CrashUtils.checkParameterNotNull(contentType, "contentType");
        CrashUtils.checkParameterNotNull(clientAppVersion, "clientAppVersion");
        CrashUtils.checkParameterNotNull(nativeRtcCapable, "nativeRtcCapable");
        this.contentType = contentType;
        this.clientAppVersion = clientAppVersion;
        this.nativeRtcCapable = nativeRtcCapable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntegrityRequestContext)) {
            return false;
        }
        IntegrityRequestContext otherIntegrityRequestContext = (IntegrityRequestContext) other;
        if (!CrashUtils.equalsNullSafe(this.contentType, otherIntegrityRequestContext.contentType)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.clientAppVersion, otherIntegrityRequestContext.clientAppVersion)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.nativeRtcCapable, otherIntegrityRequestContext.nativeRtcCapable)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is contentType's hash times 31, folded with clientAppVersion, with
        // nativeRtcCapable's hash added last.
        int result = this.contentType.hashCode() * 31;
        int result2 = HashUtil.hashString(this.clientAppVersion, result, 31);
        return this.nativeRtcCapable.hashCode() + result2;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("IntegrityRequestContext(contentType=");
        sb.append(this.contentType);
        sb.append(", clientAppVersion=");
        sb.append(this.clientAppVersion);
        sb.append(", nativeRtcCapable=");
        return androidx.activity.b_2.e(sb, this.nativeRtcCapable, ")");
    }
}
