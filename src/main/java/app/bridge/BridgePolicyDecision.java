/*
 * An immutable value pairing an allow flag with an optional reason, compared by value in equals,
 * hashCode and toString.
 */
package app.bridge;

import app.crash3.CrashUtils;

public final class BridgePolicyDecision {
    public final boolean allowed;
    public final String reason;

    public BridgePolicyDecision(boolean allowed, String reason) {
        this.allowed = allowed;
        this.reason = reason;
    }

    /**
     * Two decisions are equal when both the flag and the reason match.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BridgePolicyDecision)) {
            return false;
        }
        BridgePolicyDecision bridgePolicyDecision = (BridgePolicyDecision) obj;
        if (this.allowed != bridgePolicyDecision.allowed) {
            return false;
        }
        // The reason is compared null-safely, so two null reasons count as equal.
        if (CrashUtils.equalsNullSafe(this.reason, bridgePolicyDecision.reason)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Computes 31 × hash(allowed) + hash(reason) (0 for a null reason), so equal decisions
        // get equal hashes.
        int hash = Boolean.hashCode(this.allowed) * 31;
        String reason = this.reason;
        return (reason == null ? 0 : reason.hashCode()) + hash;
    }

    public final String toString() {
        // A null reason prints as "null".
        return "BridgePolicyDecision(allowed=" + this.allowed + ", reason=" + this.reason + ")";
    }
}
