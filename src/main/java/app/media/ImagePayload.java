/*
 * Immutable description of a compressed image file, holding its path, byte size, width and height,
 * with the MIME type set to image/jpeg by the constructor; equality covers all five fields.
 */
package app.media;

import app.crash3.CrashUtils;

import app.util.HashUtil;

public final class ImagePayload {
    public final String filePath;
    public final int height;
    public final String mime;
    public final long size;
    public final int width;

    public ImagePayload(long size, int width, int height, String filePath) {
        this.filePath = filePath;
        // The MIME type is not a parameter, so every instance built by this constructor reports
        // JPEG.
        this.mime = "image/jpeg";
        this.size = size;
        this.width = width;
        this.height = height;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImagePayload)) {
            return false;
        }
        ImagePayload imagePayload = (ImagePayload) obj;
        // Strings are compared null-safely and the numbers by value, so two payloads for the same
        // path but a different size are unequal.
        return CrashUtils.equalsNullSafe(this.filePath, imagePayload.filePath) && CrashUtils.equalsNullSafe(this.mime, imagePayload.mime) && this.size == imagePayload.size && this.width == imagePayload.width && this.height == imagePayload.height;
    }

    public final int hashCode() {
        return Integer.hashCode(this.height) + HashUtil.mixInt(this.width, (Long.hashCode(this.size) + HashUtil.mixString(this.mime, this.filePath.hashCode() * 31, 31)) * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ImagePayload(filePath=");
        sb.append(this.filePath);
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        return HashUtil.appendClosing(sb, this.height, ")");
    }
}
