package app.rtc;

/**
 * One camera capture profile of CaptureSizePolicy: a quality preset with its portrait size.
 * Every profile captures at 30 fps.
 */
public final class CaptureSize {
    public final QualityPreset preset;
    public final int width;
    public final int height;
    public final int fps;

    public CaptureSize(QualityPreset preset, int width, int height) {
        this.preset = preset;
        this.width = width;
        this.height = height;
        this.fps = 30;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CaptureSize)) {
            return false;
        }
        CaptureSize captureSize = (CaptureSize) other;
        return this.preset == captureSize.preset && this.width == captureSize.width && this.height == captureSize.height;
    }

    public final int hashCode() {
        return (((this.preset.hashCode() * 31) + this.width) * 31) + this.height;
    }

    public final String toString() {
        return "CaptureSize(preset=" + this.preset + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
