/*
 * Holds the state of one recording: its id, the raw capture file, the WAV output file and the
 * start time. It also holds a byte counter and error fields that the capture thread writes while
 * recording runs. Equality, hashing and the text form take in every field, the mutable ones
 * included.
 */
package app.voice;

import java.io.File;
import java.time.Instant;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

public final class RecordingSession {
    /**
     * Volatile so that other threads see progress written by the capture loop; it grows by the
     * size of each positive read.
     */
    public volatile long bytesRecorded;
    /**
     * Stays null until a failure is recorded, and is set together with errorMessage.
     */
    public volatile ErrorCode errorCode;
    public volatile String errorMessage;
    public final File rawFile;
    public final String sessionId;
    public final Instant startTime;
    public final File wavFile;

    public RecordingSession(String str, File file, File file2, Instant instant) {
        this.sessionId = str;
        this.rawFile = file;
        this.wavFile = file2;
        this.startTime = instant;
        this.bytesRecorded = 0L;
        this.errorCode = null;
        this.errorMessage = null;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecordingSession)) {
            return false;
        }
        RecordingSession recordingSession = (RecordingSession) obj;
        if (!CrashUtils.equalsNullSafe(this.sessionId, recordingSession.sessionId)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.rawFile, recordingSession.rawFile)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.wavFile, recordingSession.wavFile)) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.startTime, recordingSession.startTime)) {
            return false;
        }
        if (this.bytesRecorded != recordingSession.bytesRecorded) {
            return false;
        }
        if (this.errorCode != recordingSession.errorCode) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.errorMessage, recordingSession.errorMessage)) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the fields in declaration order with factor 31, so the result changes as bytesRecorded
     * or the error fields change. sessionId, rawFile, wavFile and startTime must be non-null here,
     * even though equals accepts null for them.
     */
    public final int hashCode() {
        String str = this.errorMessage;
        ErrorCode errorCode = this.errorCode;
        return (str == null ? 0 : str.hashCode()) + (((errorCode == null ? 0 : errorCode.hashCode()) + ((Long.hashCode(this.bytesRecorded) + ((this.startTime.hashCode() + ((this.wavFile.hashCode() + ((this.rawFile.hashCode() + (this.sessionId.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        // Reads each volatile field once, so each appears in the text with a single consistent
        // value.
        long bytesRecorded = this.bytesRecorded;
        ErrorCode errorCode = this.errorCode;
        String str = this.errorMessage;
        StringBuilder sb = new StringBuilder("Session(sessionId=");
        sb.append(this.sessionId);
        sb.append(", rawFile=");
        sb.append(this.rawFile);
        sb.append(", wavFile=");
        sb.append(this.wavFile);
        sb.append(", startTime=");
        sb.append(this.startTime);
        sb.append(", bytesRecorded=");
        sb.append(bytesRecorded);
        sb.append(", errorCode=");
        sb.append(errorCode);
        sb.append(", errorMessage=");
        sb.append(str);
        sb.append(")");
        return sb.toString();
    }
}
