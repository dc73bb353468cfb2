/*
 * Routes audio-focus changes to one of two owners, chosen by kind. Kind 0 treats target as a
 * VoicePlayer and stops it. Any other kind treats target as an AudioRecorder and finishes it with
 * FOCUS_LOST. Only full or transient loss of focus acts.
 */
package app.voice;

import android.media.AudioManager;

import app.bridge.ErrorCode;
import app.crash3.CrashUtils;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Picks the cast applied to target, so a kind that does not match the target's type fails with
     * ClassCastException when focus changes.
     */
    public final int kind;
    public final Object target;

    public AudioFocusListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        switch (this.kind) {
            case 0:
                VoicePlayer player = (VoicePlayer) this.target;
                CrashUtils.checkParameterNotNull(player, "this$0");
                // -1 and -2 are AudioManager's permanent and transient loss codes; the
                // duck-allowed loss and all focus gains fall through untouched.
                if (focusChange == -2 || focusChange == -1) {
                    player.stop();
                }
                return;
            default:
                AudioRecorder recorder = (AudioRecorder) this.target;
                CrashUtils.checkParameterNotNull(recorder, "this$0");
                if (focusChange == -2 || focusChange == -1) {
                    recorder.finishWithStatus(ErrorCode.FOCUS_LOST, "Audio focus lost");
                }
                return;
        }
    }
}
