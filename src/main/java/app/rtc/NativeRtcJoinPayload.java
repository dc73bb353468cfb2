/*
 * Immutable bundle of the parameters for joining an RTC room: app, room, user, token, expiry and a
 * video encoder config. It is compared and hashed by value over all six fields, and the hash
 * tolerates a null expiry or encoder.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class NativeRtcJoinPayload {
    public final String appId;
    public final String roomId;
    public final String userId;
    public final String token;
    public final String expiresAt;
    public final VideoEncoderConfig2 videoEncoder;

    public NativeRtcJoinPayload(String appId, String roomId, String userId, String token, String expiresAt, VideoEncoderConfig2 videoEncoder) {
        this.appId = appId;
        this.roomId = roomId;
        this.userId = userId;
        this.token = token;
        this.expiresAt = expiresAt;
        this.videoEncoder = videoEncoder;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeRtcJoinPayload)) {
            return false;
        }
        NativeRtcJoinPayload nativeRtcJoinPayload = (NativeRtcJoinPayload) other;
        return CrashUtils.equalsNullSafe(this.appId, nativeRtcJoinPayload.appId) && CrashUtils.equalsNullSafe(this.roomId, nativeRtcJoinPayload.roomId) && CrashUtils.equalsNullSafe(this.userId, nativeRtcJoinPayload.userId) && CrashUtils.equalsNullSafe(this.token, nativeRtcJoinPayload.token) && CrashUtils.equalsNullSafe(this.expiresAt, nativeRtcJoinPayload.expiresAt) && CrashUtils.equalsNullSafe(this.videoEncoder, nativeRtcJoinPayload.videoEncoder);
    }

    @Override
    public final int hashCode() {
        // The hash chain starts from the hash of appId times 31 and feeds roomId, userId and
        // token, in that order, through HashUtil.combineHash, each step with multiplier 31.
        int code = this.appId.hashCode() * 31;
        int combined = HashUtil.combineHash(this.token, HashUtil.combineHash(this.userId, HashUtil.combineHash(this.roomId, code, 31), 31), 31);
        String expires = this.expiresAt;
        // expiresAt and videoEncoder are null-checked and add 0 when absent; the running total is
        // multiplied by 31 before the encoder's hash is added, following the usual 31-based
        // field-by-field pattern.
        int withExpiry = (combined + (expires == null ? 0 : expires.hashCode())) * 31;
        VideoEncoderConfig2 encoder = this.videoEncoder;
        return withExpiry + (encoder != null ? encoder.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "NativeRtcJoinPayload(appId=" + this.appId + ", roomId=" + this.roomId + ", userId=" + this.userId + ", token=" + this.token + ", expiresAt=" + this.expiresAt + ", videoEncoder=" + this.videoEncoder + ")";
    }
}
