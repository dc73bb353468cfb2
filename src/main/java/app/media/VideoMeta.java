/*
 * Plain value holding a video's duration in milliseconds, pixel width and height, and rotation in
 * degrees, as read by readVideoInfo; unreadable values are stored as 0.
 */
package app.media;

/** Video metadata read from a file. */
public final class VideoMeta {
    public final long durationMs;
    public final int width;
    public final int height;
    /**
     * readVideoInfo swaps width and height when rotation % 180 is not 0, e.g. 90 or 270.
     */
    public final int rotation;

    public VideoMeta(long durationMs, int width, int height, int rotation) {
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public final boolean equals(Object other) {
          if (this == other) return true;
          if (!(other instanceof VideoMeta)) return false;
          VideoMeta o = (VideoMeta) other;
          if (this.durationMs != o.durationMs) return false;
          if (this.width != o.width) return false;
          if (this.height != o.height) return false;
          if (this.rotation != o.rotation) return false;
          return true;
    }

    public final int hashCode() {
          // Combines the four fields with the multiplier 31, matching equals, which compares all
          // four by value.
          int h = Long.hashCode(this.durationMs);
          h = h * 31 + Integer.hashCode(this.width);
          h = h * 31 + Integer.hashCode(this.height);
          h = h * 31 + Integer.hashCode(this.rotation);
          return h;
    }

    public final String toString() {
          return "VideoMeta(durationMs=" + this.durationMs + ", width=" + this.width + ", height=" + this.height + ", rotation=" + this.rotation + ")";
    }
}
