/*
 * Immutable record of audio levels: local and remote linear volume, total remote volume, a
 * wall-clock update time, and the sequence number and uptime of the latest remote update.
 * copy$default builds a changed copy in which each set mask bit keeps the existing field instead
 * of the passed argument. Equality compares all six fields, and hashCode folds them in constructor
 * order.
 */
package app.rtc;

import app.util.HashUtil;

public final class VolcRtcAudioLevels {
    public final int localLinearVolume;
    public final int remoteLinearVolume;
    /**
     * Sequence and uptime of the most recent remote update, kept apart from updatedAtMs, which is
     * a separate update time.
     */
    public final long remoteUpdateSequence;
    public final long remoteUpdatedAtUptimeMs;
    public final int totalRemoteVolume;
    public final long updatedAtMs;

    public VolcRtcAudioLevels(int localLinearVolume, int remoteLinearVolume, int totalRemoteVolume, long updatedAtMs, long remoteUpdateSequence, long remoteUpdatedAtUptimeMs) {
        this.localLinearVolume = localLinearVolume;
        this.remoteLinearVolume = remoteLinearVolume;
        this.totalRemoteVolume = totalRemoteVolume;
        this.updatedAtMs = updatedAtMs;
        this.remoteUpdateSequence = remoteUpdateSequence;
        this.remoteUpdatedAtUptimeMs = remoteUpdatedAtUptimeMs;
    }

    /**
     * Bits 1, 2, 4, 8, 16 and 32 map to the six fields in constructor order, and a set bit keeps
     * the current value. For example, mask 62 (binary 111110) keeps every field except
     * localLinearVolume, so only the new local volume is applied.
     */
    public static VolcRtcAudioLevels copy$default(VolcRtcAudioLevels volcRtcAudioLevels, int localLinearVolume, int remoteLinearVolume, int totalRemoteVolume, long updatedAtMs, long remoteUpdateSequence, long remoteUpdatedAtUptimeMs, int mask) {
        int local = (mask & 1) != 0 ? volcRtcAudioLevels.localLinearVolume : localLinearVolume;
        int remote = (mask & 2) != 0 ? volcRtcAudioLevels.remoteLinearVolume : remoteLinearVolume;
        int total = (mask & 4) != 0 ? volcRtcAudioLevels.totalRemoteVolume : totalRemoteVolume;
        long updatedAt = (mask & 8) != 0 ? volcRtcAudioLevels.updatedAtMs : updatedAtMs;
        long sequence = (mask & 16) != 0 ? volcRtcAudioLevels.remoteUpdateSequence : remoteUpdateSequence;
        long remoteUpdatedAt = (mask & 32) != 0 ? volcRtcAudioLevels.remoteUpdatedAtUptimeMs : remoteUpdatedAtUptimeMs;
        // Throws NullPointerException for a null source even when mask is 0 and no field was read.
        volcRtcAudioLevels.getClass();
        return new VolcRtcAudioLevels(local, remote, total, updatedAt, sequence, remoteUpdatedAt);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VolcRtcAudioLevels)) {
            return false;
        }
        VolcRtcAudioLevels volcRtcAudioLevels = (VolcRtcAudioLevels) obj;
        // All six primitive fields must match exactly; the longs are compared with != like the
        // ints.
        if (this.localLinearVolume != volcRtcAudioLevels.localLinearVolume || this.remoteLinearVolume != volcRtcAudioLevels.remoteLinearVolume || this.totalRemoteVolume != volcRtcAudioLevels.totalRemoteVolume || this.updatedAtMs != volcRtcAudioLevels.updatedAtMs || this.remoteUpdateSequence != volcRtcAudioLevels.remoteUpdateSequence || this.remoteUpdatedAtUptimeMs != volcRtcAudioLevels.remoteUpdatedAtUptimeMs) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The three ints are chained first through HashUtil.combineInt, starting from the local
        // volume * 31.
        int combined = HashUtil.combineInt(this.totalRemoteVolume, HashUtil.combineInt(this.remoteLinearVolume, Integer.hashCode(this.localLinearVolume) * 31, 31), 31);
        // updatedAtMs and remoteUpdateSequence are each added and then multiplied by 31.
        // remoteUpdatedAtUptimeMs is added last without a multiply.
        return Long.hashCode(this.remoteUpdatedAtUptimeMs) + ((Long.hashCode(this.remoteUpdateSequence) + ((Long.hashCode(this.updatedAtMs) + combined) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Fields are printed in constructor order.
        StringBuilder sb = new StringBuilder("VolcRtcAudioLevels(localLinearVolume=");
        sb.append(this.localLinearVolume);
        sb.append(", remoteLinearVolume=");
        sb.append(this.remoteLinearVolume);
        sb.append(", totalRemoteVolume=");
        sb.append(this.totalRemoteVolume);
        sb.append(", updatedAtMs=");
        sb.append(this.updatedAtMs);
        sb.append(", remoteUpdateSequence=");
        sb.append(this.remoteUpdateSequence);
        sb.append(", remoteUpdatedAtUptimeMs=");
        return androidx.activity.b_2.d(sb, this.remoteUpdatedAtUptimeMs, ")");
    }
}
