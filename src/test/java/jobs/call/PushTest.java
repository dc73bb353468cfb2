/*
 * Feeds JPush broadcasts to the app the way the SDK delivers them; deliver sends each one to the
 * app's own package and then idles the main looper. An incoming_call message with a future expiry
 * must post notification 9001 on incoming_calls_v3 with a full-screen intent to the call screen,
 * while a repeat of the same call or an expired one posts nothing. Opened notifications are routed
 * by the type in their extras. A registration id is stored in jpush_token_prefs and synced to the
 * backend for the signed-in user.
 */
package jobs.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.crash3.PushTokenSync;
import cn.jpush.android.api.JPushInterface;

import host.AppHost;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** JPush messages, opened notifications and the registration id, as the SDK delivers them. */
public class PushTest extends CallJobBase {
    /**
     * The invite id shared by every incoming-call payload here, checked again on the screen
     * intent.
     */
    private static final String INVITE = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * setPackage makes the broadcast explicit to the app, and idling runs the receiver before the
     * caller asserts.
     */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the message body with the snake_case keys the app reads; Instant.toString writes
     * expires_at in ISO-8601 form.
     */
    private static String incomingCall(String sessionId, String callId, Instant expiresAt) throws Exception {
        return new JSONObject().put("type", "incoming_call").put("session_id", sessionId).put("caller_name", "Mika")
                .put("call_id", callId).put("invite_id", INVITE).put("expires_at", expiresAt.toString()).toString();
    }

    @Test
    public void incomingCallMessagePostsFullScreenCallAndOpenedNotificationsRoute() throws Exception {
        startApp();
        AppHost.background();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Instant expires = Instant.now().plusSeconds(60);

        deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m1")
                .putExtra(JPushInterface.EXTRA_MESSAGE, incomingCall("sess-9", "call-9", expires)));
        Notification call = shadowOf(manager).getNotification(9001);
        assertNotNull("no incoming-call notification", call);
        assertEquals("incoming_calls_v3", call.getChannelId());
        assertEquals("Mika", String.valueOf(call.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The full-screen intent must exist and point at IncomingCallActivity with the session and
        // invite.
        assertNotNull(call.fullScreenIntent);
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals("com.solmerel.isle.call.IncomingCallActivity", screen.getComponent().getClassName());
        assertEquals("sess-9", screen.getStringExtra("session_id"));
        assertEquals(INVITE, screen.getStringExtra("invite_id"));

        // The same call again, and an expired one, post nothing new.
        manager.cancelAll();
        // m2 has a new message id but the same call-9 as m1, so the app must skip it by call
        // identity rather than by message.
        deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m2")
                .putExtra(JPushInterface.EXTRA_MESSAGE, incomingCall("sess-9", "call-9", expires)));
        // m3 expired one second ago, so it is dropped even though its call is new.
        deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m3")
                .putExtra(JPushInterface.EXTRA_MESSAGE, incomingCall("sess-10", "call-10", Instant.now().minusSeconds(1))));
        assertNull(shadowOf(manager).getNotification(9001));

        // Opening an incoming-call notification goes to the call screen; any other to the chat.
        deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_MSG_ID, "m4")
                .putExtra(JPushInterface.EXTRA_EXTRA, incomingCall("sess-11", "call-11", expires)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solmerel.isle.call.IncomingCallActivity", opened.getComponent().getClassName());
        assertEquals("sess-11", opened.getStringExtra("session_id"));
        deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_MSG_ID, "m5")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"message\",\"session_id\":\"chat-7\"}"));
        // A message-type payload opens MainActivity with the chat's session_id.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solmerel.isle.MainActivity", chat.getComponent().getClassName());
        assertEquals("chat-7", chat.getStringExtra("session_id"));
    }

    @Test
    public void registrationIdIsStoredAndSyncedForTheSignedInUser() throws Exception {
        startAt("https://webapp.example/app-login");
        JSONObject set = signIn("user-push");
        assertTrue(set.toString(), set.getBoolean("ok"));

        // The registration id arrives after sign-in, so the user to sync it for is already known.
        deliver(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-t5-0001"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("reg-t5-0001", app.getSharedPreferences("jpush_token_prefs", Context.MODE_PRIVATE).getString("registration_id", null));
        // The upload to the backend is asynchronous; up to 20 s is allowed for a registration with
        // this token and user id.
        await(() -> backend.pushRegistrations().values().stream().anyMatch(r -> "reg-t5-0001".equals(r.optString("token"))
                && "user-push".equals(r.optString("user_id"))), 20000, "the registration id at push-api.example");
        // Once uploaded, PushTokenSync must also record the sync as done.
        await(() -> PushTokenSync.INSTANCE.isSynced(app), 5000, "the sync to be recorded");
    }
}
