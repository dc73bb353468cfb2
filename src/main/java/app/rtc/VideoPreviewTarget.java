/*
 * Wraps the TextureView that a preview renders into. Equality defers to the view's own equals, so
 * two wrappers of the same view are equal.
 */
package app.rtc;

import android.view.TextureView;
import android.view.View;

import app.crash3.CrashUtils;

public final class VideoPreviewTarget {
    public final View view;

    public VideoPreviewTarget(TextureView textureView) {
        this.view = textureView;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoPreviewTarget)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.view, ((VideoPreviewTarget) obj).view);
    }

    public final int hashCode() {
        // The view is not null-checked in the constructor, so hashing a wrapper built with null
        // throws.
        return this.view.hashCode();
    }

    public final String toString() {
        return "NativeRtcVideoPreviewTarget(view=" + this.view + ")";
    }
}
