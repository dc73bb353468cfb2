/*
 * Stops the owning VoicePlayer when MediaPlayer reports an error.
 */
package app.voice;

import android.media.MediaPlayer;

import app.crash3.CrashUtils;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final VoicePlayer player;

    public ErrorListener(VoicePlayer voicePlayer) {
        this.player = voicePlayer;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        VoicePlayer player = this.player;
        CrashUtils.checkParameterNotNull(player, "this$0");
        player.stop();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
