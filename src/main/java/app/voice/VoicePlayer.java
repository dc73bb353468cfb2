package app.voice;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.bridge.ErrorCode;
import app.update.ErrorResults;

/**
 * Holds the one voice clip playing at a time. VoiceBridge.playAudio sets up mediaPlayer and
 * focusRequest; stop() undoes both.
 */
public final class VoicePlayer {
    public final Context context;
    public final AudioManager audioManager;
    public final AudioFocusListener focusListener;
    public volatile AudioFocusRequest focusRequest;
    public volatile MediaPlayer mediaPlayer;

    public VoicePlayer(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService("audio");
        this.focusListener = new AudioFocusListener(0, this);
    }

    /**
     * Releases the current player, if any, and gives the audio focus back. Called on completion,
     * on error and on focus loss.
     */
    public final synchronized void stop() {
        MediaPlayer player = this.mediaPlayer;
        this.mediaPlayer = null;
        if (player != null) {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
        AudioFocusRequest request = this.focusRequest;
        this.focusRequest = null;
        if (request != null) {
            this.audioManager.abandonAudioFocusRequest(request);
        }
    }

    public final VoiceResult stopPlayback() {
        try {
            stop();
            return new VoiceResult(null, null, null, 6);
        } catch (Exception e) {
            return ErrorResults.failure(ErrorCode.IO_ERROR, "Stop failed");
        }
    }

    public final void release() {
        stop();
    }
}
