/*
 * Value type for where a video preview is placed: a rectangle given by x, y, width and height,
 * together with the viewport size and the device pixel ratio. isValid decides whether a frame's
 * numbers can be used. Equality, hashing and the text form cover all seven floats.
 */
package app.rtc;

public final class VideoPreviewFrame {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float viewportWidth;
    public final float viewportHeight;
    public final float devicePixelRatio;

    public VideoPreviewFrame(float x, float y, float width, float height, float viewportWidth, float viewportHeight, float devicePixelRatio) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.devicePixelRatio = devicePixelRatio;
    }

    // Every value must be finite; the size must be at least 1 and the viewport and pixel ratio positive.
    public final boolean isValid() {
        float width;
        float x = this.x;
        // Each field is checked in declaration order. The first infinite or NaN value skips the
        // rest and falls through to the final false.
        if (!Float.isInfinite(x) && !Float.isNaN(x)) {
            float y = this.y;
            if (!Float.isInfinite(y) && !Float.isNaN(y)) {
                width = this.width;
                if (!Float.isInfinite(width) && !Float.isNaN(width)) {
                    float height = this.height;
                    if (!Float.isInfinite(height) && !Float.isNaN(height)) {
                        float viewportWidth = this.viewportWidth;
                        if (!Float.isInfinite(viewportWidth) && !Float.isNaN(viewportWidth)) {
                            float viewportHeight = this.viewportHeight;
                            if (!Float.isInfinite(viewportHeight) && !Float.isNaN(viewportHeight)) {
                                float devicePixelRatio = this.devicePixelRatio;
                                if (!Float.isInfinite(devicePixelRatio) && !Float.isNaN(devicePixelRatio)) {
                                    // Position is not bounded, so x and y may be zero or negative.
                                    // For example, a width of 0.5 fails, while a viewportWidth of
                                    // 0.001 passes.
                                    return width >= 1.0f && height >= 1.0f && viewportWidth > 0.0f && viewportHeight > 0.0f && devicePixelRatio > 0.0f;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoPreviewFrame)) {
            return false;
        }
        VideoPreviewFrame videoPreviewFrame = (VideoPreviewFrame) obj;
        // Float.compare, unlike ==, treats NaN as equal to NaN and tells 0.0f from -0.0f. This
        // keeps equals reflexive and in step with Float.hashCode.
        if (Float.compare(this.x, videoPreviewFrame.x) != 0) {
            return false;
        }
        if (Float.compare(this.y, videoPreviewFrame.y) != 0) {
            return false;
        }
        if (Float.compare(this.width, videoPreviewFrame.width) != 0) {
            return false;
        }
        if (Float.compare(this.height, videoPreviewFrame.height) != 0) {
            return false;
        }
        if (Float.compare(this.viewportWidth, videoPreviewFrame.viewportWidth) != 0) {
            return false;
        }
        if (Float.compare(this.viewportHeight, videoPreviewFrame.viewportHeight) != 0) {
            return false;
        }
        return Float.compare(this.devicePixelRatio, videoPreviewFrame.devicePixelRatio) == 0;
    }

    public final int hashCode() {
        // This is a fold with multiplier 31 in declaration order, nested from x outward, so the
        // same values in a different field order give a different hash.
        return Float.hashCode(this.devicePixelRatio) + ((Float.hashCode(this.viewportHeight) + ((Float.hashCode(this.viewportWidth) + ((Float.hashCode(this.height) + ((Float.hashCode(this.width) + ((Float.hashCode(this.y) + (Float.hashCode(this.x) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NativeRtcVideoPreviewFrame(x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height + ", viewportWidth=" + this.viewportWidth + ", viewportHeight=" + this.viewportHeight + ", devicePixelRatio=" + this.devicePixelRatio + ")";
    }
}
