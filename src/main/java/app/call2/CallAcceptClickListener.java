/*
 * Handles a tap on the accept button of an incoming call screen, using the session id, invite id
 * and expiry captured when the listener was built. If the invite is still valid, it stops the
 * ringtone and opens MainActivity with the call details, then closes the call screen. If the
 * invite has expired, it only closes the screen.
 */
package app.call2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import app.crash3.CrashUtils;

import com.solmerel.isle.MainActivity;
import com.solmerel.isle.call.IncomingCallActivity;

import java.time.Instant;

public final class CallAcceptClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final String sessionId;
    public final String inviteId;
    public final Instant expiresAt;

    public CallAcceptClickListener(IncomingCallActivity activity, String sessionId, String inviteId, Instant expiresAt) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.inviteId = inviteId;
        this.expiresAt = expiresAt;
    }

    @Override
    public void onClick(View view) {
        IncomingCallActivity activity = this.activity;
        CrashUtils.checkParameterNotNull(activity, "this$0");
        String sessionId = this.sessionId;
        CrashUtils.checkParameterNotNull(sessionId, "$sessionId");
        String inviteId = this.inviteId;
        CrashUtils.checkParameterNotNull(inviteId, "$inviteId");
        Instant expiresAt = this.expiresAt;
        CrashUtils.checkParameterNotNull(expiresAt, "$expiresAt");
        // The check is strict, so an invite whose expiry equals the current instant counts as
        // expired.
        if (expiresAt.isAfter(Instant.now())) {
            MediaPlayer mediaPlayer = activity.ringtonePlayer;
            if (mediaPlayer != null) {
                // MediaPlayer.stop can throw IllegalStateException in some player states, so it is
                // caught here so that release always runs.
                try {
                    mediaPlayer.stop();
                } catch (Exception ignored) {}
                mediaPlayer.release();
            }
            // The shared field is cleared so that no other code stops or releases the same player
            // again.
            activity.ringtonePlayer = null;
            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP hands the intent to a running MainActivity
            // instead of stacking a second one.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("session_id", sessionId);
            intent.putExtra("invite_id", inviteId);
            intent.putExtra("from_incoming_call", true);
            activity.startActivity(intent);
            activity.finish();
            // The return skips the finish call below, which only the expired path reaches.
            return;
        }
        // expired
        activity.finish();
    }
}
