/*
 * Immutable value holding width, height, fps and maxKbps for a video encoder, with equality and
 * hashing over all four fields.
 */
package app.rtc;

import app.util.HashUtil;

public final class VideoEncoderConfig2 {
    public final int width;
    public final int height;
    public final int fps;
    public final int maxKbps;

    public VideoEncoderConfig2(int i, int i2, int i3, int i4) {
        this.width = i;
        this.height = i2;
        this.fps = i3;
        this.maxKbps = i4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoEncoderConfig2)) {
            return false;
        }
        VideoEncoderConfig2 videoEncoderConfig2 = (VideoEncoderConfig2) obj;
        // Two configs are equal only when all four ints match. hashCode mixes the same four
        // fields, so equal configs hash alike.
        return this.width == videoEncoderConfig2.width && this.height == videoEncoderConfig2.height && this.fps == videoEncoderConfig2.fps && this.maxKbps == videoEncoderConfig2.maxKbps;
    }

    @Override
    public final int hashCode() {
        int m = HashUtil.combineInt(this.fps, HashUtil.combineInt(this.height, Integer.hashCode(this.width) * 31, 31), 31);
        return Integer.hashCode(this.maxKbps) + m;
    }

    @Override
    public final String toString() {
        // The printed label is NativeRtcVideoEncoder and not the class name, and the fields appear
        // in declaration order.
        StringBuilder o = new StringBuilder("NativeRtcVideoEncoder(width=");
        o.append(this.width);
        o.append(", height=");
        o.append(this.height);
        o.append(", fps=");
        o.append(this.fps);
        o.append(", maxKbps=");
        return HashUtil.appendClosing(o, this.maxKbps, ")");
    }
}
