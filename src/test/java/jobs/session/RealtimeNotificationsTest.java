package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solmerel.isle.realtime.RealtimeForegroundService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;


/** J24: after login the realtime service streams notifications into the page. */
public class RealtimeNotificationsTest extends AppSession {

    @Test
    public void notificationsReachThePageOnce() throws Exception {
        Application app = activity.getApplication();
        signInWithService("u5");

        for (int i = 0; i < 1000 && backend.openStreams("u5") == 0; i++) {
            idle(20);
        }
        assertEquals(1, backend.openStreams("u5"));
        JSONObject data = new JSONObject().put("type", "conversation_updated").put("session_id", "c1")
                .put("updated_at", "2026-01-01T00:00:00Z").put("bot_id", "b1").put("preview", "hello there")
                .put("nickname", "Ann");
        page("https://webapp.example/app/chats");
        JSONObject bound = call("sse", "bind", new JSONObject().put("pageReady", true).put("channel", "notifications"));
        assertTrue(bound.toString(), bound.getBoolean("ok"));
        drain();
        sent.clear();
        assertEquals(1, backend.publish("u5", "notification", data));
        String delivered = null;
        for (int i = 0; i < 500 && delivered == null; i++) {
            idle(20);
            for (String line : drain()) {
                if (line.startsWith("js ") && line.contains("__nativeNotificationsOnEventV2(") && line.contains("hello there")) {
                    delivered = line;
                }
            }
        }
        assertNotNull("not delivered: " + sent, delivered);
        assertTrue(delivered, delivered.contains("c1"));

        // In the background the page can't take it: a local notification tells the user instead.
        controller.pause().stop();
        idle(200);
        backend.publish("u5", "notification", new JSONObject(data.toString()).put("updated_at", "2026-01-01T00:01:00Z")
                .put("preview", "are you there"));
        String shown = null;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 500 && shown == null; i++) {
            idle(20);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("are you there")) {
                    shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + text;
                }
            }
        }
        assertEquals("Ann / are you there", shown);
    }

    @Test
    public void aRestrictedAccountEndsTheSessionAndStopsReconnects() throws Exception {
        backend.restrictAccount("u10", false);
        signInWithService("u10", () -> backend.restrictAccount("u10", true));
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        for (int i = 0; i < 1000 && prefs.getString("refresh_token", null) != null; i++) {
            idle(20);
        }
        assertEquals(backend.received().toString(), null, prefs.getString("refresh_token", null));
        int tokenRequests = backend.received("service.example", "/sse/token").size();
        assertEquals(1, tokenRequests);
        assertEquals(0, backend.openStreams("u10"));
        idle(5000);
        assertEquals(tokenRequests, backend.received("service.example", "/sse/token").size());
    }

    private void signInWithService(String userId) throws Exception {
        signInWithService(userId, () -> { });
    }

    /** Signs in with notifications allowed; the system creates the realtime service and starts it. */
    private void signInWithService(String userId, Runnable beforeStart) throws Exception {
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<RealtimeForegroundService> service = Robolectric.buildService(RealtimeForegroundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RealtimeForegroundService.class),
                service.get().onBind(null));
        assertTrue(signIn(userId).getBoolean("ok"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RealtimeForegroundService.class.getName(), started.getComponent().getClassName());
        beforeStart.run();
        service.withIntent(started).startCommand(0, 1);
    }
}
