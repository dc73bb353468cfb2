/*
 * Holds a checked request path both with and without its query string. Equality compares both
 * strings, and toString renders as Valid(pathWithQuery=..., path=...).
 */
package app.integrity;

import app.crash3.CrashUtils;

public final class ValidPath {
    public final String pathWithQuery;
    public final String path;

    public ValidPath(String pathWithQuery, String path) {
        this.pathWithQuery = pathWithQuery;
        this.path = path;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ValidPath)) return false;
        ValidPath otherValidPath = (ValidPath) other;
        return CrashUtils.equalsNullSafe(this.pathWithQuery, otherValidPath.pathWithQuery)
                && CrashUtils.equalsNullSafe(this.path, otherValidPath.path);
    }

    @Override
    public final int hashCode() {
        // The hash is path's hash plus 31 times pathWithQuery's. With both equal to "a" (hash 97),
        // it is 97 + 3007 = 3104.
        return this.path.hashCode() + (this.pathWithQuery.hashCode() * 31);
    }

    @Override
    public final String toString() {
        String result = "Valid(pathWithQuery=" + this.pathWithQuery + ", path=" + this.path + ")";
        return result;
    }
}
