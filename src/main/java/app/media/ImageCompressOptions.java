/*
 * Immutable pair of image limits, a maximum dimension and a quality, compared by value; the
 * no-argument constructor gives 1280 and 85, and the camera path uses those defaults.
 */
package app.media;

public final class ImageCompressOptions {
    public final int maxDimension;
    public final int quality;

    public ImageCompressOptions() {
        this(1280, 85);
    }

    public ImageCompressOptions(int maxDimension, int quality) {
        this.maxDimension = maxDimension;
        this.quality = quality;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageCompressOptions)) {
            return false;
        }
        ImageCompressOptions imageCompressOptions = (ImageCompressOptions) obj;
        return this.maxDimension == imageCompressOptions.maxDimension && this.quality == imageCompressOptions.quality;
    }

    public final int hashCode() {
        // Example for the defaults: 85 + 1280 * 31 = 39765; equal options give equal hashes
        // because both fields enter the sum.
        return Integer.hashCode(this.quality) + Integer.hashCode(this.maxDimension) * 31;
    }

    public final String toString() {
        return "ImageCompressOptions(maxDimension=" + this.maxDimension + ", quality=" + this.quality + ")";
    }
}
