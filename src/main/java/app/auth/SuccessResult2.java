/*
 * Successful AuthAttemptResult holding a RefreshResponse and an int HTTP code, with field-wise
 * equality, hashing and a Success(...) toString.
 */
package app.auth;

import app.crash3.CrashUtils;

public final class SuccessResult2 implements AuthAttemptResult {
    public final RefreshResponse response;
    public final int httpCode;

    public SuccessResult2(RefreshResponse refreshResponse, int httpCode) {
        this.response = refreshResponse;
        this.httpCode = httpCode;
    }

    /**
     * response goes through CrashUtils.equalsNullSafe and httpCode through ==.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SuccessResult2)) return false;
        SuccessResult2 cls = (SuccessResult2) obj;
        RefreshResponse response = cls.response;
        if (!CrashUtils.equalsNullSafe(this.response, response)) return false;
        return this.httpCode == cls.httpCode;
    }

    /**
     * response is hashed with no null branch, so hashing needs a non-null response; because
     * Integer.hashCode returns the int itself, a response hash of 2 with code 200 gives 2 * 31 +
     * 200 = 262.
     */
    @Override
    public final int hashCode() {
        int hashCode = this.response.hashCode() * 31;
        return hashCode + Integer.hashCode(this.httpCode);
    }

    @Override
    public final String toString() {
        StringBuilder sb2;
        StringBuilder append3;
        StringBuilder append;
        sb2 = new StringBuilder("Success(response=");
        append3 = sb2.append(this.response);
        append3 = append3.append(", httpCode=");
        append = append3.append(this.httpCode);
        append3 = append.append(')');
        return append3.toString();
    }
}
