/*
 * Runs the capture loop for one recording. It reads chunks from an AudioRecord into a buffer and
 * appends them to the raw file, adding each chunk's size to the session's byte count. It stops
 * when the recorder's recording flag turns false or a read fails. Failures are reported through
 * the session's error fields and are not thrown.
 */
package app.voice;

import android.media.AudioRecord;

import java.io.File;
import java.io.FileOutputStream;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

public final class RecordingTask implements Runnable {
    public final int bufferSize;
    public final AudioRecord record;
    public final AudioRecorder recorder;
    public final File rawFile;
    public final RecordingSession session;

    public RecordingTask(AudioRecorder audioRecorder, AudioRecord audioRecord, File file, RecordingSession recordingSession, int i) {
        this.recorder = audioRecorder;
        this.record = audioRecord;
        this.rawFile = file;
        this.session = recordingSession;
        this.bufferSize = i;
    }

    // Copies captured audio into the raw file while the recorder is active.
    @Override // java.lang.Runnable
    public final void run() {
        AudioRecorder recorder = this.recorder;
        AudioRecord record = this.record;
        File rawFile = this.rawFile;
        RecordingSession session = this.session;
        int bufferSize = this.bufferSize;
        CrashUtils.checkParameterNotNull(recorder, "this$0");
        CrashUtils.checkParameterNotNull(record, "$record");
        CrashUtils.checkParameterNotNull(rawFile, "$rawFile");
        CrashUtils.checkParameterNotNull(session, "$session");
        try {
            FileOutputStream stream = new FileOutputStream(rawFile);
            try {
                byte[] buffer = new byte[bufferSize];
                // The flag is checked again before each read, so a stop takes effect only after
                // the read in progress returns.
                while (recorder.recording.get()) {
                    int read = record.read(buffer, 0, bufferSize);
                    // A read of zero writes nothing and loops again, and a negative value ends the
                    // loop. For example, a read of 3200 adds 3200 to bytesRecorded.
                    if (read > 0) {
                        stream.write(buffer, 0, read);
                        session.bytesRecorded += (long) read;
                    } else if (read < 0) {
                        session.errorCode = ErrorCode.IO_ERROR;
                        session.errorMessage = "AudioRecord read error";
                        break;
                    }
                }
            } catch (Throwable th) {
                CrashUtils.closeFinally(stream, th);
                throw th;
            }
            // Closes the stream on the normal path, including when a read error ended the loop.
            CrashUtils.closeFinally(stream, null);
        } catch (Exception e) {
            session.errorCode = ErrorCode.IO_ERROR;
            session.errorMessage = "Audio capture failed";
        }
    }
}
