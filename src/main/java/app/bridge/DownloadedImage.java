/*
 * A value holder pairing a file with its MIME type and extension, compared, hashed and printed
 * field by field.
 */
package app.bridge;

import java.io.File;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class DownloadedImage {
    public final String extension;
    public final File file;
    public final String mime;

    public DownloadedImage(File file, String mime, String extension) {
        this.file = file;
        this.mime = mime;
        this.extension = extension;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadedImage)) {
            return false;
        }
        DownloadedImage downloadedImage = (DownloadedImage) other;
        // Files, then mime types, then extensions are compared null-safely; all three must match
        // for equality.
        if (!CrashUtils.equalsNullSafe(this.file, downloadedImage.file)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.mime, downloadedImage.mime)) {
            return false;
        }
        return CrashUtils.equalsNullSafe(this.extension, downloadedImage.extension);
    }

    @Override
    public final int hashCode() {
        // The file hash times 31 is combined with mime, then the extension hash is added, so the
        // same three fields that equals compares feed the hash.
        return this.extension.hashCode() + HashUtil.combineHash(this.mime, this.file.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DownloadedImage(file=");
        sb.append(this.file);
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(", extension=");
        return b_2.e(sb, this.extension, ")");
    }
}
