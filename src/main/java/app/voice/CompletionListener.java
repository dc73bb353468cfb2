/*
 * Stops the owning VoicePlayer when MediaPlayer reports that playback reached its end, the same
 * stop call made on focus loss and on errors.
 */
package app.voice;

import android.media.MediaPlayer;

import app.crash3.CrashUtils;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoicePlayer player;

    public CompletionListener(VoicePlayer voicePlayer) {
        this.player = voicePlayer;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        VoicePlayer player = this.player;
        CrashUtils.checkParameterNotNull(player, "this$0");
        player.stop();
    }
}
