/*
 * Captures microphone audio for one session at a time and turns it into a WAV file in the cache's
 * voice directory. start takes transient exclusive audio focus, opens an AudioRecord and hands it
 * to a RecordingTask thread that fills the raw PCM file. stop, or finishWithStatus, then clears
 * the recording flag, joins that thread, releases the recorder and gives the focus back. Every
 * method here changes the session fields under lock. A session ended by finishWithStatus leaves a
 * SessionError, which the next stop call for that sessionId receives in place of a payload.
 */
package app.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bridge.ErrorCode;
import app.update.ErrorResults;

/**
 * Records one voice message at a time from the microphone as 16 kHz mono PCM16 into a raw file,
 * then wraps it in a WAV file on stop. All session changes happen under lock.
 */
public final class AudioRecorder {
    /**
     * PCM16 mono at this rate is 32000 bytes per second, which the WAV header and the duration
     * both use.
     */
    public static final int SAMPLE_RATE = 16000;
    public final Object lock = new Object();
    // Read by RecordingTask on every pass; clearing it ends the capture loop.
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public final Context context;
    public final AudioManager audioManager;
    public final AudioFocusListener focusListener;
    public AudioFocusRequest focusRequest;
    /**
     * audioRecord, captureThread and currentSession are set together in start and cleared together
     * in stopRecording, so a non-null currentSession means a capture is running.
     */
    public AudioRecord audioRecord;
    public Thread captureThread;
    public RecordingSession currentSession;
    // The last recording ended by the recorder itself (focus loss, background), reported to the
    // stop call that comes for it afterwards.
    public SessionError lastError;

    public AudioRecorder(Context context) {
        this.context = context;
        // "audio" is the name AudioManager is registered under as a system service.
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.focusListener = new AudioFocusListener(1, this);
    }

    /**
     * Starts a new recording; BUSY while another one runs. The data of a success is the
     * VoiceRecordSession carrying the new sessionId.
     */
    public final VoiceResult start() {
        synchronized (this.lock) {
            if (this.currentSession != null) {
                return ErrorResults.failure(ErrorCode.BUSY, "Recording already in progress");
            }
            // A negative result is an error code for an unsupported configuration, not a size.
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer <= 0) {
                return ErrorResults.failure(ErrorCode.IO_ERROR, "Microphone unavailable");
            }
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attributes).setOnAudioFocusChangeListener(this.focusListener).build();
            // Focus is taken before the microphone is opened, and each failure path after this
            // gives it back through abandonFocus.
            if (this.audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return ErrorResults.failure(ErrorCode.FOCUS_LOST, "Audio focus request denied");
            }
            this.focusRequest = request;
            String sessionId = UUID.randomUUID().toString();
            File dir = new File(this.context.getCacheDir(), "voice");
            dir.mkdirs();
            File rawFile = new File(dir, "voice_" + sessionId + ".pcm");
            File wavFile = new File(dir, "voice_" + sessionId + ".wav");
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);
                // A busy or unavailable microphone shows up as an uninitialized state here rather
                // than as an exception.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    abandonFocus();
                    return ErrorResults.failure(ErrorCode.IO_ERROR, "Microphone unavailable");
                }
                RecordingSession session = new RecordingSession(sessionId, rawFile, wavFile, Instant.now());
                record.startRecording();
                // The flag is set and the fields are filled before the thread starts, so the loop
                // sees true on its first pass and a concurrent stop finds the session.
                this.recording.set(true);
                Thread thread = new Thread(new RecordingTask(this, record, rawFile, session, minBuffer), "voice-record");
                this.audioRecord = record;
                this.captureThread = thread;
                this.currentSession = session;
                this.lastError = null;
                thread.start();
                return new VoiceResult(new VoiceRecordSession(sessionId), null, null, 6);
            } catch (SecurityException e) {
                this.recording.set(false);
                if (record != null) {
                    record.release();
                }
                abandonFocus();
                return ErrorResults.failure(ErrorCode.PERMISSION_DENIED, "Microphone permission denied");
            } catch (Exception e) {
                this.recording.set(false);
                if (record != null) {
                    record.release();
                }
                // These fields may already have been assigned when a later step threw, so they are
                // reset to keep start available.
                this.audioRecord = null;
                this.captureThread = null;
                this.currentSession = null;
                abandonFocus();
                return ErrorResults.failure(ErrorCode.IO_ERROR, "Failed to start recording");
            }
        }
    }

    /**
     * Stops the recording with this sessionId and returns its WAV file as a VoiceStopPayload.
     */
    public final VoiceResult stop(String sessionId) {
        synchronized (this.lock) {
            RecordingSession session = this.currentSession;
            if (session == null || !session.sessionId.equals(sessionId)) {
                SessionError error = this.lastError;
                // A stored error is handed out once, and only to the stop call carrying its
                // sessionId.
                if (error != null && error.sessionId.equals(sessionId)) {
                    this.lastError = null;
                    return ErrorResults.failure(error.code, error.message);
                }
                return ErrorResults.failure(ErrorCode.UNSUPPORTED, "No active recording");
            }
            return stopRecording(session, true);
        }
    }

    /**
     * Ends the capture of session. With keep the PCM is written out as WAV and returned;
     * otherwise both files are deleted (cancel).
     */
    public final VoiceResult stopRecording(RecordingSession session, boolean keep) {
        AudioRecord record;
        Thread thread;
        synchronized (this.lock) {
            // The identity check makes a second stop of the same session fail instead of releasing
            // anything twice.
            if (session == null || this.currentSession != session) {
                return ErrorResults.failure(ErrorCode.UNSUPPORTED, "No active recording");
            }
            this.recording.set(false);
            record = this.audioRecord;
            thread = this.captureThread;
            this.audioRecord = null;
            this.captureThread = null;
            this.currentSession = null;
            // The capture loop ends after at most one more read once the flag is cleared.
            if (thread != null) {
                try {
                    // The join is bounded at 2000 ms and comes before release, so the thread is
                    // normally done reading when the recorder is freed.
                    thread.join(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (record != null) {
                try {
                    // stop throws IllegalStateException when the recorder is not recording; that
                    // is ignored so that release still runs.
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
            }
            abandonFocus();
        }
        // The file work below runs after the lock is released, on objects that this session alone
        // owns.
        if (!keep) {
            session.rawFile.delete();
            session.wavFile.delete();
            return new VoiceResult(null, null, null, 6);
        }
        // A session marked with an error keeps no audio and reports that error.
        if (session.errorCode != null) {
            session.rawFile.delete();
            ErrorCode code = session.errorCode;
            String message = session.errorMessage;
            return ErrorResults.failure(code, message == null ? "Audio capture failed" : message);
        }
        // The length is read before the finally block deletes the raw file.
        long dataBytes = session.rawFile.length();
        try {
            writeWav(session.rawFile, session.wavFile, dataBytes);
        } catch (IOException e) {
            session.wavFile.delete();
            return ErrorResults.failure(ErrorCode.IO_ERROR, "Failed to write WAV file");
        } finally {
            session.rawFile.delete();
        }
        // For example, 160000 data bytes give 160000 * 1000 / 32000 = 5000 ms.
        long durationMs = (dataBytes * 1000L) / (SAMPLE_RATE * 2L);
        return new VoiceResult(new VoiceStopPayload(session.wavFile.getAbsolutePath(), durationMs), null, null, 6);
    }

    /**
     * Ends the current recording from the recorder's side (focus lost, app in background). The
     * files are dropped and the code is kept for the stop call of that session.
     */
    public final void finishWithStatus(ErrorCode code, String message) {
        // stopRecording takes the same lock again, which Java monitors allow on the same thread.
        synchronized (this.lock) {
            RecordingSession session = this.currentSession;
            if (session == null) {
                return;
            }
            session.errorCode = code;
            session.errorMessage = message;
            // The error is stored before the files are dropped, so the client's later stop call
            // learns why its recording ended.
            this.lastError = new SessionError(session.sessionId, code, message);
            // With keep false the files are deleted, and the success result is discarded here.
            stopRecording(session, false);
        }
    }

    private void abandonFocus() {
        AudioFocusRequest request = this.focusRequest;
        // Clearing the field first makes a repeated call do nothing.
        this.focusRequest = null;
        if (request != null) {
            this.audioManager.abandonAudioFocusRequest(request);
        }
    }

    // 44-byte RIFF/WAVE header for PCM16 mono at SAMPLE_RATE, then the raw samples.
    private static void writeWav(File rawFile, File wavFile, long dataBytes) throws IOException {
        long byteRate = SAMPLE_RATE * 2L;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        putLe(header, 4, 36L + dataBytes, 4);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // The fmt chunk is 16 bytes long, with format 1 (PCM) and 1 channel in the next two
        // fields.
        putLe(header, 16, 16L, 4);
        putLe(header, 20, 1L, 2);
        putLe(header, 22, 1L, 2);
        putLe(header, 24, SAMPLE_RATE, 4);
        putLe(header, 28, byteRate, 4);
        // Block align is 2 bytes per frame and bits per sample is 16, which matches PCM16 mono.
        putLe(header, 32, 2L, 2);
        putLe(header, 34, 16L, 2);
        putAscii(header, 36, "data");
        // Only the low 32 bits of dataBytes fit in this field.
        putLe(header, 40, dataBytes, 4);
        // The header is written first, and then the raw file is copied after it in 8 KB chunks.
        try (FileOutputStream out = new FileOutputStream(wavFile); FileInputStream in = new FileInputStream(rawFile)) {
            out.write(header);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps the low 8 bits of each char, which is enough for the ASCII chunk
            // tags.
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putLe(byte[] target, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            // Bytes are written least significant first; for example, 16000 (0x3E80) over 4 bytes
            // becomes 0x80, 0x3E, 0x00, 0x00.
            target[offset + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }
}
