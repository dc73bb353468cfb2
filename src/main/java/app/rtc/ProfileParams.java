package app.rtc;

/**
 * The post-processing part of a native viseme profile: the blend ratio applied as smoothing
 * alpha (0..1), the median window in frames (1..100) and the highest frame rate (1..120).
 */
public final class ProfileParams {
    public final float smoothingAlpha;
    public final int medianWindow;
    public final double maxFps;

    public ProfileParams(float smoothingAlpha, int medianWindow, double maxFps) {
        this.smoothingAlpha = smoothingAlpha;
        this.medianWindow = medianWindow;
        this.maxFps = maxFps;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfileParams)) {
            return false;
        }
        ProfileParams params = (ProfileParams) other;
        return Float.compare(this.smoothingAlpha, params.smoothingAlpha) == 0 && this.medianWindow == params.medianWindow
                && Double.compare(this.maxFps, params.maxFps) == 0;
    }

    public final int hashCode() {
        return (((Float.hashCode(this.smoothingAlpha) * 31) + this.medianWindow) * 31) + Double.hashCode(this.maxFps);
    }

    public final String toString() {
        return "ProfileParams(smoothingAlpha=" + this.smoothingAlpha + ", medianWindow=" + this.medianWindow + ", maxFps=" + this.maxFps + ")";
    }
}
