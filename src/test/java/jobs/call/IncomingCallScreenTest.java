/*
 * Tests the incoming-call activity by reaching it the way a push does. ring backgrounds the app,
 * broadcasts a JPush incoming_call message, taps the notification posted under id 9001, and
 * returns the resumed activity. Answering must hand the session and invite to MainActivity and
 * finish the screen. Declining must finish it without starting anything, and an unanswered screen
 * must close itself once expires_at passes.
 */
package jobs.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.solmerel.isle.R;

import host.AppHost;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The incoming-call screen the push notification opens: answer, decline, expiry. */
public class IncomingCallScreenTest extends CallJobBase {

    /** The screen as the full-screen notification of an incoming_call push opens it, the app in the background. */
    private Activity ring(String callId, Instant expiresAt) throws Exception {
        // The push arrives with the app in the background, so tapping notification 9001 opens the
        // screen rather than leaving the page in front.
        AppHost.background();
        // The body uses the push's snake_case keys; callId doubles as the JPush message id, so
        // each ring is a distinct message.
        String body = new JSONObject().put("type", "incoming_call").put("session_id", "sess-" + callId).put("caller_name", "Mika")
                .put("call_id", callId).put("invite_id", "0f8fad5b-d9cb-469f-a165-70867728950e")
                .put("expires_at", expiresAt.toString()).toString();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, callId).putExtra(JPushInterface.EXTRA_MESSAGE, body));
        // idle(20) lets the receiver post the notification before the tap; the second idle lets
        // the opened activity resume.
        idle(20);
        AppHost.tap(9001, true);
        idle(20);
        return AppHost.resumedActivity();
    }

    @Test
    public void answerOpensTheCallInMainActivity() throws Exception {
        startApp();
        Activity screen = ring("c1", Instant.now().plusSeconds(60));
        assertEquals("Mika", ((TextView) screen.findViewById(R.id.tv_caller_name)).getText().toString());
        assertTrue("the screen left the notification up",
                shadowOf(screen.getSystemService(NotificationManager.class)).getNotification(9001) == null);
        screen.findViewById(R.id.btn_answer).performClick();
        idle(20);
        Intent main = AppHost.resumedActivity().getIntent();
        assertEquals("com.solmerel.isle.MainActivity", main.getComponent().getClassName());
        assertEquals("sess-c1", main.getStringExtra("session_id"));
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", main.getStringExtra("invite_id"));
        assertTrue(main.getBooleanExtra("from_incoming_call", false));
        // The screen finishes once MainActivity has taken over the call.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineAndExpiryCloseTheScreenWithoutAnswering() throws Exception {
        startApp();
        Activity declined = ring("c2", Instant.now().plusSeconds(60));
        declined.findViewById(R.id.btn_decline).performClick();
        assertTrue(declined.isFinishing());
        // No started activity confirms that decline does not reach MainActivity.
        assertEquals(null, shadowOf(declined).peekNextStartedActivity());
        idle(20); // the screen closes, cancelling its notification, before the next call rings

        // The expiry is 3 seconds ahead; advancing the looper by 4 seconds passes that deadline,
        // so the screen must have finished on its own timer.
        Activity unanswered = ring("c3", Instant.now().plusSeconds(3));
        assertFalse(unanswered.isFinishing());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertTrue("the screen outlived its invite", unanswered.isFinishing());
        assertEquals(null, shadowOf(unanswered).peekNextStartedActivity());
    }
}
