/*
 * Identifies a remote audio stream by its stream, user and room ids. The event forwarder's variant
 * 1 hands it to the session executor.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class RtcRemoteAudioInfo {
    public final String roomId;
    public final String streamId;
    public final String userId;

    public RtcRemoteAudioInfo(String streamId, String userId, String roomId) {
        this.streamId = streamId;
        this.userId = userId;
        this.roomId = roomId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RtcRemoteAudioInfo)) {
            return false;
        }
        RtcRemoteAudioInfo rtcRemoteAudioInfo = (RtcRemoteAudioInfo) obj;
        // Two infos match only when all three ids match null-safely.
        if (!CrashUtils.equalsNullSafe(this.streamId, rtcRemoteAudioInfo.streamId) || !CrashUtils.equalsNullSafe(this.userId, rtcRemoteAudioInfo.userId) || !CrashUtils.equalsNullSafe(this.roomId, rtcRemoteAudioInfo.roomId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash order is streamId, then userId, then roomId, which is added last without a final
        // multiply.
        return this.roomId.hashCode() + HashUtil.combineString(this.userId, this.streamId.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        // Fields are printed in constructor order: streamId, userId, roomId.
        StringBuilder sb = new StringBuilder("RtcRemoteAudioInfo(streamId=");
        sb.append(this.streamId);
        sb.append(", userId=");
        sb.append(this.userId);
        sb.append(", roomId=");
        return androidx.activity.b_2.e(sb, this.roomId, ")");
    }
}
