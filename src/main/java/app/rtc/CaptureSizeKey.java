package app.rtc;

/**
 * A camera output size as (short side, long side), compared by value, so sizes reported by the
 * camera in either orientation match a portrait CaptureSize.
 */
public final class CaptureSizeKey {
    public final int shortSide;
    public final int longSide;

    public CaptureSizeKey(int shortSide, int longSide) {
        this.shortSide = shortSide;
        this.longSide = longSide;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CaptureSizeKey)) {
            return false;
        }
        CaptureSizeKey key = (CaptureSizeKey) other;
        return this.shortSide == key.shortSide && this.longSide == key.longSide;
    }

    public final int hashCode() {
        return (this.shortSide * 31) + this.longSide;
    }

    public final String toString() {
        return "CaptureSizeKey(shortSide=" + this.shortSide + ", longSide=" + this.longSide + ")";
    }
}
