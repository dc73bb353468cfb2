/*
 * Immutable result of a media pick, holding the file path, MIME type, byte size and kind, plus
 * optional width, height, preview URL, duration and poster fields that are null when absent. The
 * constructor takes a bit mask that resets chosen arguments to their defaults before the required
 * fields are null-checked. equals and toString cover all eleven fields.
 */
package app.media;

import androidx.activity.b_2;

import app.crash3.CrashUtils;

import app.util.HashUtil;

public final class MediaPickPayload {
    public final String filePath;
    public final Integer height;
    /**
     * kind becomes "image" when its mask bit is set; otherwise it is whatever the caller passes.
     */
    public final String kind;
    public final Long durationMs;
    public final String mime;
    public final String posterFilePath;
    public final String posterPreviewUrl;
    public final Long posterSize;
    public final String previewUrl;
    public final long size;
    public final Integer width;

    public MediaPickPayload(String filePath, String mime, long size, String kind, Integer width, Integer height, String previewUrl, Long durationMs, String posterFilePath, Long posterSize, String posterPreviewUrl, int i) {
        // Bits of i mark parameters that take their default value
        if ((i & 8) != 0) {
            kind = "image";
        }
        width = (i & 16) != 0 ? null : width;
        height = (i & 32) != 0 ? null : height;
        previewUrl = (i & 64) != 0 ? null : previewUrl;
        durationMs = (i & 128) != 0 ? null : durationMs;
        posterFilePath = (i & 256) != 0 ? null : posterFilePath;
        posterSize = (i & 512) != 0 ? null : posterSize;
        posterPreviewUrl = (i & 1024) != 0 ? null : posterPreviewUrl;
        // The checks run after the defaults, so a null kind passes only when bit 8 is set, and a
        // null filePath or mime always fails.
        CrashUtils.checkParameterNotNull(filePath, "filePath");
        CrashUtils.checkParameterNotNull(mime, "mime");
        CrashUtils.checkParameterNotNull(kind, "kind");
        this.filePath = filePath;
        this.mime = mime;
        this.size = size;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.previewUrl = previewUrl;
        this.durationMs = durationMs;
        this.posterFilePath = posterFilePath;
        this.posterSize = posterSize;
        this.posterPreviewUrl = posterPreviewUrl;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaPickPayload)) {
            return false;
        }
        MediaPickPayload mediaPickPayload = (MediaPickPayload) obj;
        // Strings and boxed numbers are compared null-safely, and size is compared by value.
        return CrashUtils.equalsNullSafe(this.filePath, mediaPickPayload.filePath) && CrashUtils.equalsNullSafe(this.mime, mediaPickPayload.mime) && this.size == mediaPickPayload.size && CrashUtils.equalsNullSafe(this.kind, mediaPickPayload.kind) && CrashUtils.equalsNullSafe(this.width, mediaPickPayload.width) && CrashUtils.equalsNullSafe(this.height, mediaPickPayload.height) && CrashUtils.equalsNullSafe(this.previewUrl, mediaPickPayload.previewUrl) && CrashUtils.equalsNullSafe(this.durationMs, mediaPickPayload.durationMs) && CrashUtils.equalsNullSafe(this.posterFilePath, mediaPickPayload.posterFilePath) && CrashUtils.equalsNullSafe(this.posterSize, mediaPickPayload.posterSize) && CrashUtils.equalsNullSafe(this.posterPreviewUrl, mediaPickPayload.posterPreviewUrl);
    }

    public final int hashCode() {
        // Each field is folded in declaration order, and each step multiplies by 31, so field
        // order changes the result; a null optional field adds 0.
        int hashCode = this.filePath.hashCode() * 31;
        int mimeHash = HashUtil.mixString(this.mime, hashCode, 31);
        int sizeHash = (Long.hashCode(this.size) + mimeHash) * 31;
        int kindHash = HashUtil.mixString(this.kind, sizeHash, 31);
        int widthHash = (kindHash + (this.width == null ? 0 : this.width.hashCode())) * 31;
        int heightHash = (widthHash + (this.height == null ? 0 : this.height.hashCode())) * 31;
        int previewUrlHash = (heightHash + (this.previewUrl == null ? 0 : this.previewUrl.hashCode())) * 31;
        int durationHash = (previewUrlHash + (this.durationMs == null ? 0 : this.durationMs.hashCode())) * 31;
        int posterFilePathHash = (durationHash + (this.posterFilePath == null ? 0 : this.posterFilePath.hashCode())) * 31;
        int posterSizeHash = (posterFilePathHash + (this.posterSize == null ? 0 : this.posterSize.hashCode())) * 31;
        return posterSizeHash + (this.posterPreviewUrl == null ? 0 : this.posterPreviewUrl.hashCode());
    }

    /**
     * Every field is listed in declaration order, and an absent optional field prints as null.
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder("MediaPickPayload(filePath=");
        builder.append(this.filePath);
        builder.append(", mime=");
        builder.append(this.mime);
        builder.append(", size=");
        builder.append(this.size);
        builder.append(", kind=");
        builder.append(this.kind);
        builder.append(", width=");
        builder.append(this.width);
        builder.append(", height=");
        builder.append(this.height);
        builder.append(", previewUrl=");
        builder.append(this.previewUrl);
        builder.append(", durationMs=");
        builder.append(this.durationMs);
        builder.append(", posterFilePath=");
        builder.append(this.posterFilePath);
        builder.append(", posterSize=");
        builder.append(this.posterSize);
        builder.append(", posterPreviewUrl=");
        return b_2.e(builder, this.posterPreviewUrl, ")");
    }
}
