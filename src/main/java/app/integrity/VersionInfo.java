/*
 * Pairs a version name with a numeric version code. Equality needs both to match, and the hash is
 * the name's hash times 31 plus the code's hash.
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class VersionInfo {

    public final String name;
    public final int code;

    public VersionInfo(String name, int code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VersionInfo)) {
            return false;
        }
        VersionInfo otherVersionInfo = (VersionInfo) other;
        if (!CrashUtils.equalsNullSafe(this.name, otherVersionInfo.name)) {
            return false;
        }
        if (this.code != otherVersionInfo.code) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences name, so a VersionInfo must have a non-null name to be hashed.
        int result = this.name.hashCode();
        return (result * 31) + Integer.hashCode(this.code);
    }

    @Override
    public final String toString() {
        return "VersionInfo(name=" + this.name + ", code=" + this.code + ")";
    }
}
