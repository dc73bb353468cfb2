/*
 * Describes the JPEG poster frame saved by readVideoInfo: its path, byte size and a base64 data
 * URL of its contents.
 */
package app.media;

import app.crash3.CrashUtils;

public final class PosterResult {
    public final String filePath;
    public final long size;
    public final String previewUrl;

    /**
     * Takes size first, unlike the field order.
     */
    public PosterResult(long size, String filePath, String previewUrl) {
        this.filePath = filePath;
        this.size = size;
        this.previewUrl = previewUrl;
    }

    /**
     * size is compared by value and both strings null-safely.
     */
    public final boolean equals(Object other) {
          if (this == other) return true;
          if (!(other instanceof PosterResult)) return false;
          PosterResult o = (PosterResult) other;
          if (!CrashUtils.equalsNullSafe(this.filePath, o.filePath)) return false;
          if (this.size != o.size) return false;
          if (!CrashUtils.equalsNullSafe(this.previewUrl, o.previewUrl)) return false;
          return true;
    }

    public final int hashCode() {
          // filePath and previewUrl are hashed without null checks; readVideoInfo passes "" rather
          // than a null preview.
          int h = this.filePath.hashCode();
          h = h * 31 + Long.hashCode(this.size);
          h = h * 31 + this.previewUrl.hashCode();
          return h;
    }

    public final String toString() {
          return "PosterResult(filePath=" + this.filePath + ", size=" + this.size + ", previewUrl=" + this.previewUrl + ")";
    }
}
