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
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solmerel.isle.realtime.RealtimeForegroundService;

import host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.LocalServer;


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

    /** A page with no notification handler: every notification it is given answers "no_handler". */
    @Implements(WebView.class)
    public static class NoHandlerPage extends RecordingWebView {
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            super.evaluateJavascript(script, resultCallback);
            if (script.contains("__nativeNotificationsOnEventV2") && resultCallback != null) {
                new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue("\"no_handler\""));
            }
        }
    }

    @Test
    @Config(shadows = NoHandlerPage.class)
    public void aNotificationThePageCannotTakeUploadsTheEvidence() throws Exception {
        signInWithService("u7");
        for (int i = 0; i < 1000 && backend.openStreams("u7") == 0; i++) {
            idle(20);
        }
        page("https://webapp.example/app/chats");
        assertTrue(call("sse", "bind", new JSONObject().put("pageReady", true).put("channel", "notifications")).getBoolean("ok"));
        assertEquals(1, backend.publish("u7", "notification", new JSONObject().put("type", "conversation_updated")
                .put("session_id", "c1").put("updated_at", "2026-01-01T00:00:00Z").put("preview", "hello")));
        // Five "no_handler" answers drop it; the refresh signal sends the evidence to the upload host.
        List<LocalServer.Request> puts = new ArrayList<>();
        for (int i = 0; i < 1000 && puts.isEmpty(); i++) {
            idle(20);
            for (LocalServer.Request r : backend.received()) {
                if (r.host.equals("media-store.example") && r.method.equals("PUT")) {
                    puts.add(r);
                }
            }
        }
        assertEquals(1, backend.received("uploads.example", "/storage/pre-sign").size());
        assertEquals(backend.received().toString(), 1, puts.size());
        byte[] zip = backend.uploaded(puts.get(0).path.substring(1));
        assertTrue(zip != null && zip[0] == 'P' && zip[1] == 'K');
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
