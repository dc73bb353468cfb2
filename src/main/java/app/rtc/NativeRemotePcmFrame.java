package app.rtc;

import java.util.Arrays;

import app.crash3.CrashUtils;

/**
 * PCM frame delivered by the remote audio observer.
 *
 * @property samples Signed 16-bit PCM samples in callback order.
 * @property sampleRateHz Callback-reported sample rate in hertz.
 * @property receivedAtUptimeMs Uptime timestamp in milliseconds at callback receipt.
 */
public final class NativeRemotePcmFrame {
    public final short[] samples;
    public final int sampleRateHz;
    public final long receivedAtUptimeMs;

    /**
     * The samples array is stored as given, not copied, so later writes to it show through this
     * frame.
     */
    public NativeRemotePcmFrame(short[] samples, int sampleRateHz, long receivedAtUptimeMs) {
        this.samples = samples;
        this.sampleRateHz = sampleRateHz;
        this.receivedAtUptimeMs = receivedAtUptimeMs;
    }

    /**
     * Compares the sample array, sample rate, and arrival time.
     *
     * @param other Object compared for sample identity.
     * @return True when the sample array, sample rate, and arrival time match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeRemotePcmFrame)) {
            return false;
        }
        NativeRemotePcmFrame rhs = (NativeRemotePcmFrame) other;
        return CrashUtils.equalsNullSafe(this.samples, rhs.samples)
                && this.sampleRateHz == rhs.sampleRateHz
                && this.receivedAtUptimeMs == rhs.receivedAtUptimeMs;
    }

    /**
     * Combines receipt time, sample rate, and PCM contents.
     *
     * @return Value-based hash code.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(this.receivedAtUptimeMs)
            + (Arrays.hashCode(this.samples) * 31 + this.sampleRateHz) * 31;
    }

    /**
     * Formats the samples, sample rate, and receipt time.
     *
     * @return Human-readable frame description.
     */
    @Override
    public String toString() {
        // Prints every sample, so the string grows with the frame length. Avoid it in per-frame
        // logging.
        StringBuilder sb = new StringBuilder()
            .append("NativeRemotePcmFrame(samples=")
            .append(Arrays.toString(this.samples))
            .append(", sampleRateHz=")
            .append(this.sampleRateHz)
            .append(", receivedAtUptimeMs=");
        sb.append(this.receivedAtUptimeMs);
        sb.append(')');
        return sb.toString();
    }
}
