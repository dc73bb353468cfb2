/*
 * Holds one media outcome: data on success, or an ErrorCode with a message on failure, with a mask
 * that lets callers null any of the three fields.
 */
package app.media;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

/** Result type for media operations. */
public final class MediaResult {
    public final Object data;
    public final ErrorCode error;
    public final String message;

    /**
     * Bit 1 nulls data, 2 error, 4 message; e.g. mask 1 keeps error and message for a failure, and
     * mask 6 keeps only data for a success.
     */
    public MediaResult(Object data, ErrorCode error, String message, int mask) {
        data = (mask & 1) != 0 ? null : data;
        error = (mask & 2) != 0 ? null : error;
        message = (mask & 4) != 0 ? null : message;
        this.data = data;
        this.error = error;
        this.message = message;
    }

    /**
     * Success depends on error alone, so a result with null data and null error still counts as
     * success.
     */
    public final boolean isSuccess() { return error == null; }

    public final boolean equals(Object other) {
          if (this == other) return true;
          if (!(other instanceof MediaResult)) return false;
          MediaResult o = (MediaResult) other;
          if (!CrashUtils.equalsNullSafe(this.data, o.data)) return false;
          if (this.error != o.error) return false;
          if (!CrashUtils.equalsNullSafe(this.message, o.message)) return false;
          return true;
    }

    public final int hashCode() {
          int h = (this.data == null ? 0 : this.data.hashCode());
          h = h * 31 + (this.error == null ? 0 : this.error.hashCode());
          h = h * 31 + (this.message == null ? 0 : this.message.hashCode());
          return h;
    }

    public final String toString() {
          return "MediaResult(data=" + this.data + ", error=" + this.error + ", message=" + this.message + ")";
    }
}
