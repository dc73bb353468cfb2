/*
 * Immutable result of a pre-signed upload request: success flag, upload URL, object key, HTTP
 * status, error code and retry delay in ms. Optional fields take defaults through a bit mask, and
 * equality, hashing and text cover all six.
 */
package app.realtime;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class PreSignResponse {
    public final boolean ok;

    public final String uploadUrl;

    public final String objectKey;

    public final int httpCode;

    public final String errorCode;

    public final long retryAfterMs;

    /** The last argument is a bit mask telling which of the other arguments fall back to their defaults. */
    public PreSignResponse(boolean z, String str, String str2, int i, String str3, long j, int i2) {
        this.ok = z;
        // Bit 2 nulls uploadUrl, 4 objectKey, 8 zeroes httpCode, 16 nulls errorCode, 32 zeroes
        // retryAfterMs; bit 1 is not read. E.g. mask 6 keeps only ok, httpCode, errorCode and
        // retryAfterMs.
        this.uploadUrl = (i2 & 2) != 0 ? null : str;
        this.objectKey = (i2 & 4) != 0 ? null : str2;
        this.httpCode = (i2 & 8) != 0 ? 0 : i;
        this.errorCode = (i2 & 16) != 0 ? null : str3;
        this.retryAfterMs = (i2 & 32) != 0 ? 0L : j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreSignResponse)) {
            return false;
        }
        PreSignResponse preSignResponse = (PreSignResponse) obj;
        if (this.ok != preSignResponse.ok || !CrashUtils.equalsNullSafe(this.uploadUrl, preSignResponse.uploadUrl) || !CrashUtils.equalsNullSafe(this.objectKey, preSignResponse.objectKey) || this.httpCode != preSignResponse.httpCode || !CrashUtils.equalsNullSafe(this.errorCode, preSignResponse.errorCode)) {
            return false;
        }
        // The retry delay is compared last, as an exact long.
        return this.retryAfterMs == preSignResponse.retryAfterMs;
    }

    @Override
    public final int hashCode() {
        int iHashCode = Boolean.hashCode(this.ok) * 31;
        String str = this.uploadUrl;
        int iHashCode2 = (iHashCode + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.objectKey;
        // httpCode is folded in through HashUtil.hashCombineInt between objectKey and errorCode,
        // in the order equals checks them.
        int iHashCombineInt = HashUtil.hashCombineInt(this.httpCode, (iHashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31, 31);
        String str3 = this.errorCode;
        return Long.hashCode(this.retryAfterMs) + ((iHashCombineInt + (str3 != null ? str3.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        boolean z = this.ok;
        String str = this.uploadUrl;
        String str2 = this.objectKey;
        int i = this.httpCode;
        String str3 = this.errorCode;
        long j = this.retryAfterMs;
        StringBuilder sb = new StringBuilder("PreSignResponse(ok=");
        sb.append(z);
        sb.append(", uploadUrl=");
        sb.append(str);
        sb.append(", objectKey=");
        sb.append(str2);
        sb.append(", httpCode=");
        sb.append(i);
        sb.append(", errorCode=");
        sb.append(str3);
        sb.append(", retryAfterMs=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
