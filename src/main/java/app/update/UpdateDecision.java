/*
 * Value holding the outcome of an update check: the manifest (null when none was fetched), whether
 * an update is offered, and whether it is forced. Equality compares all three fields, comparing
 * manifests null-safely.
 */
package app.update;

import app.crash3.CrashUtils;

import app.util.HashUtil;

public final class UpdateDecision {
    public final boolean isForced;
    public final UpdateManifest manifest;
    public final boolean shouldUpdate;

    public UpdateDecision(UpdateManifest updateManifest, boolean shouldUpdate, boolean isForced) {
        this.manifest = updateManifest;
        this.shouldUpdate = shouldUpdate;
        this.isForced = isForced;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateDecision)) {
            return false;
        }
        UpdateDecision updateDecision = (UpdateDecision) obj;
        return CrashUtils.equalsNullSafe(this.manifest, updateDecision.manifest) && this.shouldUpdate == updateDecision.shouldUpdate && this.isForced == updateDecision.isForced;
    }

    public final int hashCode() {
        UpdateManifest updateManifest = this.manifest;
        // A null manifest contributes 0. The manifest hash is multiplied by 31 and combined with
        // shouldUpdate in HashUtil, then Boolean.hashCode of isForced (1231 for true, 1237 for
        // false) is added.
        return Boolean.hashCode(this.isForced) + HashUtil.combineBoolean(this.shouldUpdate, (updateManifest == null ? 0 : updateManifest.hashCode()) * 31, 31);
    }

    public final String toString() {
        return "UpdateDecision(manifest=" + this.manifest + ", shouldUpdate=" + this.shouldUpdate + ", isForced=" + this.isForced + ")";
    }
}
