/*
 * Holds the list of files from a multi-pick result; the constructor stores the caller's list
 * itself, so later changes to that list show in equals, hashCode and toString.
 */
package app.media;

import app.crash3.CrashUtils;

import java.util.ArrayList;
import java.util.List;

public final class MediaPickBatchPayload {
    public final List files;

    public MediaPickBatchPayload(ArrayList arrayList) {
        this.files = arrayList;
    }

    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof MediaPickBatchPayload) && CrashUtils.equalsNullSafe(this.files, ((MediaPickBatchPayload) obj).files));
    }

    public final int hashCode() {
        return this.files.hashCode();
    }

    public final String toString() {
        return "MediaPickBatchPayload(files=" + this.files + ")";
    }
}
