/*
 * Immutable snapshot of the system bar layout for the web container. It records whether a floating
 * chat draws edge-to-edge, the top and bottom padding in pixels, the safe area insets in dp, and
 * the icon appearance. Equality, hashing and the text form all cover the same six fields, so two
 * snapshots with identical values compare equal.
 */
package app.webview2;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class SystemBarLayoutState {
    public final SystemBarAppearance appearance;
    public final int containerBottomPaddingPx;
    public final int containerTopPaddingPx;
    public final boolean floatingChatEdgeToEdge;
    /**
     * The safe area values are in dp while the paddings are in pixels; converting between the two
     * needs the display density.
     */
    public final float safeAreaBottomDp;
    public final float safeAreaTopDp;

    public SystemBarLayoutState(boolean floatingChatEdgeToEdge, int containerTopPaddingPx, int containerBottomPaddingPx, float safeAreaTopDp, float safeAreaBottomDp, SystemBarAppearance appearance) {
        this.floatingChatEdgeToEdge = floatingChatEdgeToEdge;
        this.containerTopPaddingPx = containerTopPaddingPx;
        this.containerBottomPaddingPx = containerBottomPaddingPx;
        this.safeAreaTopDp = safeAreaTopDp;
        this.safeAreaBottomDp = safeAreaBottomDp;
        this.appearance = appearance;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemBarLayoutState)) {
            return false;
        }
        SystemBarLayoutState systemBarLayoutState = (SystemBarLayoutState) obj;
        if (this.floatingChatEdgeToEdge != systemBarLayoutState.floatingChatEdgeToEdge) {
            return false;
        }
        if (this.containerTopPaddingPx != systemBarLayoutState.containerTopPaddingPx) {
            return false;
        }
        if (this.containerBottomPaddingPx != systemBarLayoutState.containerBottomPaddingPx) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike the
        // == operator.
        if (Float.compare(this.safeAreaTopDp, systemBarLayoutState.safeAreaTopDp) != 0) {
            return false;
        }
        if (Float.compare(this.safeAreaBottomDp, systemBarLayoutState.safeAreaBottomDp) != 0) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.appearance, systemBarLayoutState.appearance);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in constructor order with a multiplier of 31, with appearance added
        // last. Its hashCode is called directly, so appearance must be non-null when hashing.
        return this.appearance.hashCode() + ((Float.hashCode(this.safeAreaBottomDp) + ((Float.hashCode(this.safeAreaTopDp) + HashUtil.combineInt(this.containerBottomPaddingPx, HashUtil.combineInt(this.containerTopPaddingPx, Boolean.hashCode(this.floatingChatEdgeToEdge) * 31, 31), 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SystemBarLayoutState(floatingChatEdgeToEdge=" + this.floatingChatEdgeToEdge + ", containerTopPaddingPx=" + this.containerTopPaddingPx + ", containerBottomPaddingPx=" + this.containerBottomPaddingPx + ", safeAreaTopDp=" + this.safeAreaTopDp + ", safeAreaBottomDp=" + this.safeAreaBottomDp + ", appearance=" + this.appearance + ")";
    }
}
