/*
 * Records voice through the voice bridge module against a scripted microphone. A ShadowAudioRecord
 * source hands out exactly SECOND bytes of a known pattern and then silence, counting what it gave
 * in given. One test starts a session, sees a second start refused and waits for the full second.
 * It then stops and checks the WAV header and payload byte for byte before playing the file. The
 * other cancels, checks that the PCM and WAV files are gone, and starts again.
 */
package jobs.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A voice message recorded from the microphone into a WAV file, cancelled, and played back. */
public class VoiceTest extends PageTestBase {
    /** One second of 16 kHz mono PCM16. */
    private static final int SECOND = 16000 * 2;
    /** How many bytes the microphone gave so far. */
    private final AtomicInteger given = new AtomicInteger();

    @After
    public void clearMicrophone() {
        // The audio source is static across tests, so it is cleared after each one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsWavStopsAndPlaysIt() throws Exception {
        // SECOND is 32,000 bytes: 16,000 samples a second at 2 bytes each.
        microphone(SECOND);
        page("https://webapp.example/app/chats/s1");
        JSONObject started = awaitDispatch(requestId(call("voice", "start", new JSONObject())), 5000);
        assertTrue(started.toString(), started.getBoolean("ok"));
        String sessionId = started.getJSONObject("data").getString("sessionId");
        // A second start while the first session records is answered BUSY through dispatch.
        JSONObject busy = awaitDispatch(requestId(call("voice", "start", new JSONObject())), 5000);
        assertEquals("BUSY", busy.getJSONObject("error").getString("code"));
        // Waits at most 500 × 10 ms = 5 s for the microphone to hand out the whole second;
        // stopping earlier would leave a shorter recording and fail the size and duration checks.
        for (int i = 0; i < 500 && given.get() < SECOND; i++) {
            Thread.sleep(10);
        }

        JSONObject stopped = awaitDispatch(requestId(call("voice", "stop", new JSONObject().put("sessionId", sessionId))), 5000);
        assertTrue(stopped.toString(), stopped.getBoolean("ok"));
        JSONObject data = stopped.getJSONObject("data");
        assertEquals("audio/wav", data.getString("mime"));
        // durationMs follows from the PCM length: 32,000 bytes / (16,000 × 2) = 1 s = 1000 ms.
        assertEquals(1000, data.getLong("durationMs"));
        byte[] wav = Files.readAllBytes(new File(data.getString("filePath")).toPath());
        // The WAV is a 44-byte header plus the raw PCM: 44 + 32,000 = 32,044 bytes.
        assertEquals(44 + SECOND, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.US_ASCII));
        // Bytes 24 to 26 hold the sample rate little-endian: 16000 = 0x003E80 is stored as 0x80,
        // 0x3E, 0x00.
        assertEquals(16000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16);
        // The payload must equal the pattern exactly, so no bytes were dropped, reordered or
        // converted.
        assertArrayEquals(samples(SECOND), Arrays.copyOfRange(wav, 44, wav.length));
        // The session is over: a second stop finds no recording.
        JSONObject again = awaitDispatch(requestId(call("voice", "stop", new JSONObject().put("sessionId", sessionId))), 5000);
        // The ended session answers UNSUPPORTED to the second stop.
        assertEquals("UNSUPPORTED", again.getJSONObject("error").getString("code"));

        // ShadowMediaPlayer needs media info registered for the data source before it can prepare
        // it; 1000 ms matches the recording's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(),
                Uri.fromFile(new File(data.getString("filePath")))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSONObject play = call("voice", "playAudio", new JSONObject().put("uri", data.getString("filePath")));
        assertTrue(play.toString(), play.getBoolean("ok"));
        assertTrue(call("voice", "stopAudio", new JSONObject()).getBoolean("ok"));
        // playAudio with no uri fails with IO_ERROR.
        assertEquals("IO_ERROR", call("voice", "playAudio", new JSONObject()).getJSONObject("error").getString("code"));
    }

    @Test
    public void cancelDropsTheRecording() throws Exception {
        microphone(SECOND);
        page("https://webapp.example/app/chats/s1");
        String sessionId = awaitDispatch(requestId(call("voice", "start", new JSONObject())), 5000)
                .getJSONObject("data").getString("sessionId");
        File dir = new File(activity.getCacheDir(), "voice");
        // While a session records, the raw PCM lives in cache/voice as voice_<sessionId>.pcm.
        assertTrue(new File(dir, "voice_" + sessionId + ".pcm").exists());

        // cancel answers ok, removes the PCM and leaves no WAV under the same stem.
        assertTrue(call("voice", "cancel", new JSONObject().put("sessionId", sessionId)).getBoolean("ok"));
        assertFalse(new File(dir, "voice_" + sessionId + ".pcm").exists());
        assertFalse(new File(dir, "voice_" + sessionId + ".wav").exists());
        // A second cancel for the ended session is UNSUPPORTED.
        assertEquals("UNSUPPORTED", call("voice", "cancel", new JSONObject().put("sessionId", sessionId))
                .getJSONObject("error").getString("code"));
        // The microphone is free again.
        String next = awaitDispatch(requestId(call("voice", "start", new JSONObject())), 5000).getJSONObject("data").getString("sessionId");
        // The new session is cancelled too, so no recording stays open after the test.
        assertTrue(call("voice", "cancel", new JSONObject().put("sessionId", next)).getBoolean("ok"));
    }

    /** The microphone, with the permission granted, gives total bytes of a known pattern, then silence. */
    private void microphone(int total) {
        // RECORD_AUDIO is granted before the source is set and before any start call.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        byte[] pattern = samples(total);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int from = given.get();
                // Each read copies at most sizeInBytes from where the last read stopped: with
                // total 32,000 and 30,000 given, a 4,096-byte read gets 2,000.
                int n = Math.min(sizeInBytes, total - from);
                // Once total is reached, reads return 0 after a 5 ms sleep, so the recorder keeps
                // reading without spinning and without gaining bytes.
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the reading thread can still see it was
                        // interrupted.
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(pattern, from, audioData, offsetInBytes, n);
                // given is read by the test's wait loop on another thread, hence the
                // AtomicInteger.
                given.addAndGet(n);
                return n;
            }
        });
    }

    private static byte[] samples(int total) {
        byte[] bytes = new byte[total];
        for (int i = 0; i < total; i++) {
            // Byte i is (i × 7 + 3) cut to 8 bits, e.g. 0 → 3, 1 → 10, 37 → 262 → 6, so any shift
            // or loss in the recording shows up in the comparison.
            bytes[i] = (byte) (i * 7 + 3);
        }
        return bytes;
    }
}
