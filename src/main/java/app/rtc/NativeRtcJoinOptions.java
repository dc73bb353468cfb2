/*
 * Immutable join options that pair a required media mode with an optional video preview target.
 * The main constructor rejects a null mode. The int-flag constructor picks AUDIO when bit 0 is
 * set, otherwise keeps the given mode, and always leaves the preview target null. Equality
 * compares the mode by identity and the target null-safely.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class NativeRtcJoinOptions {
    public final MediaMode mediaMode;
    public final VideoPreviewTarget previewTarget;

    public NativeRtcJoinOptions(MediaMode mediaMode, VideoPreviewTarget videoPreviewTarget) {
        CrashUtils.checkParameterNotNull(mediaMode, "mediaMode");
        this.mediaMode = mediaMode;
        this.previewTarget = videoPreviewTarget;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeRtcJoinOptions)) {
            return false;
        }
        NativeRtcJoinOptions nativeRtcJoinOptions = (NativeRtcJoinOptions) obj;
        if (this.mediaMode != nativeRtcJoinOptions.mediaMode) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.previewTarget, nativeRtcJoinOptions.previewTarget)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the mode hash times 31, plus the preview view's hash, or plus 0 when there
        // is no preview target.
        int hash = this.mediaMode.hashCode() * 31;
        VideoPreviewTarget videoPreviewTarget = this.previewTarget;
        return hash + (videoPreviewTarget == null ? 0 : videoPreviewTarget.view.hashCode());
    }

    @Override
    public final String toString() {
        return "NativeRtcJoinOptions(mediaMode=" + this.mediaMode + ", previewTarget=" + this.previewTarget + ")";
    }

    // Bit 0 of defaults selects the AUDIO media mode.
    public NativeRtcJoinOptions(MediaMode mediaMode, int defaults) {
        // For example, defaults 3 has bit 0 set and yields AUDIO, while defaults 2 keeps
        // mediaMode; no other bit is read.
        this((defaults & 1) != 0 ? MediaMode.AUDIO : mediaMode, null);
    }
}
