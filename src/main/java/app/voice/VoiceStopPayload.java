/*
 * Describes an audio file by its path, a fixed mime type and a duration in milliseconds, with
 * value-based equality, hashing and text form.
 */
package app.voice;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class VoiceStopPayload {
    public final long durationMs;
    public final String filePath;
    public final String mime;

    public VoiceStopPayload(String str, long j) {
        this.filePath = str;
        // Every instance reports audio/wav, because the constructor gives callers no way to set
        // another type.
        this.mime = "audio/wav";
        this.durationMs = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VoiceStopPayload)) {
            return false;
        }
        VoiceStopPayload voiceStopPayload = (VoiceStopPayload) obj;
        if (!CrashUtils.equalsNullSafe(this.filePath, voiceStopPayload.filePath)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.mime, voiceStopPayload.mime)) {
            return false;
        }
        if (this.durationMs == voiceStopPayload.durationMs) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // filePath is dereferenced here, so it must be non-null for hashing even though equals
        // accepts null.
        return Long.hashCode(this.durationMs) + HashUtil.combineHash(this.mime, this.filePath.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("VoiceStopPayload(filePath=");
        sb.append(this.filePath);
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(", durationMs=");
        return b_2.d(sb, this.durationMs, ")");
    }
}
