/*
 * Value holder for an app signature comparison: the expected SHA-256 text, the set of actual
 * digests found, whether the check passed, and the package it concerns. Equality compares all four
 * fields, the set by element content. toString lists the fields in constructor order.
 */
package app.integrity;

import app.crash3.CrashUtils;

import app.util.HashUtil;

import java.util.Set;

public final class SignatureCheckResult {
    public final Set actualSha256Set;
    public final String expectedSha256;
    public final String packageName;
    public final boolean valid;

    public SignatureCheckResult(String expectedSha256, Set actualSha256Set, boolean valid, String packageName) {
        // Only the expected digest is required; the set and the package name are stored as given
        // and may be null.
        CrashUtils.checkParameterNotNull(expectedSha256, "expectedSha256");
        this.expectedSha256 = expectedSha256;
        this.actualSha256Set = actualSha256Set;
        this.valid = valid;
        this.packageName = packageName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SignatureCheckResult)) return false;
        SignatureCheckResult otherResult = (SignatureCheckResult) other;
        return CrashUtils.equalsNullSafe(this.expectedSha256, otherResult.expectedSha256)
                && CrashUtils.equalsNullSafe(this.actualSha256Set, otherResult.actualSha256Set)
                && this.valid == otherResult.valid
                && CrashUtils.equalsNullSafe(this.packageName, otherResult.packageName);
    }

    @Override
    public final int hashCode() {
        // Folds expectedSha256, then the set, then valid through HashUtil with multiplier 31. The
        // package name's hash is added last.
        return this.packageName.hashCode() + HashUtil.combineBoolean(this.valid, (this.actualSha256Set.hashCode() + (this.expectedSha256.hashCode() * 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        String result = "SignatureCheckResult(expectedSha256=" + this.expectedSha256 + ", actualSha256Set=" + this.actualSha256Set + ", valid=" + this.valid + ", packageName=" + this.packageName + ")";
        return result;
    }
}
