/*
 * Tests the realtime notification path after a sign-in that starts the foreground service. It
 * covers the backend stream, the sse bind, delivery into the page, local notifications in the
 * background, the evidence upload when the page can't take events, and the end of a restricted
 * account's session. Each test grants notification permission first, because signInWithService
 * asserts that the service was started. Events are injected with backend.publish, and the tests
 * expect it to reach one stream.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.solmerel.isle.realtime.RealtimeForegroundService;

import host.AppHost;
import host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import server.LocalServer;


/** After login the realtime service streams notifications into the page. */
public class RealtimeNotificationsTest extends AppSession {

    @Test
    public void notificationsReachThePageOnce() throws Exception {
        signInWithService("u5");
        // The stream opens asynchronously after the service starts, so the test waits for it and
        // then requires exactly one open stream.
        await(() -> backend.openStreams("u5") > 0, 20_000, "the notification stream");
        assertEquals(1, backend.openStreams("u5"));
        JSONObject data = new JSONObject().put("type", "conversation_updated").put("session_id", "c1")
                .put("updated_at", "2026-01-01T00:00:00Z").put("bot_id", "b1").put("preview", "hello there")
                .put("nickname", "Ann");
        page("https://webapp.example/app/chats");
        // The page binds the notifications channel once it is ready; collect and clear drop what
        // was sent before, so only the published event can match.
        JSONObject bound = call("sse", "bind", new JSONObject().put("pageReady", true).put("channel", "notifications"));
        assertTrue(bound.toString(), bound.getBoolean("ok"));
        collect();
        sent.clear();
        assertEquals(1, backend.publish("u5", "notification", data));
        // Delivery is a script that calls the page's V2 handler with the preview text, and the
        // same line must carry the session id.
        String delivered = awaitSent(line -> line.startsWith("js ") && line.contains("__nativeNotificationsOnEventV2(")
                && line.contains("hello there"), 10_000);
        assertTrue(delivered, delivered.contains("c1"));

        // In the background the page can't take it: a local notification tells the user instead.
        AppHost.background();
        idle(200);
        backend.publish("u5", "notification", new JSONObject(data.toString()).put("updated_at", "2026-01-01T00:01:00Z")
                .put("preview", "are you there"));
        NotificationManager manager = activity.getApplication().getSystemService(NotificationManager.class);
        List<String> shown = new ArrayList<>();
        // Looks for a posted notification whose text holds the new preview; the title must be the
        // event's nickname.
        await(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("are you there")) {
                    shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + text);
                }
            }
            return !shown.isEmpty();
        }, 10_000, "the local notification");
        assertEquals("Ann / are you there", shown.get(0));
    }

    /**
     * The page returns no_handler for each event, and the app is expected to upload a zip of
     * evidence through a pre-signed PUT.
     */
    @Test
    public void aNotificationThePageCannotTakeUploadsTheEvidence() throws Exception {
        signInWithService("u7");
        await(() -> backend.openStreams("u7") > 0, 20_000, "the notification stream");
        page("https://webapp.example/app/chats");
        assertTrue(call("sse", "bind", new JSONObject().put("pageReady", true).put("channel", "notifications")).getBoolean("ok"));
        assertEquals(1, backend.publish("u7", "notification", new JSONObject().put("type", "conversation_updated")
                .put("session_id", "c1").put("updated_at", "2026-01-01T00:00:00Z").put("preview", "hello")));
        // The page has no notification handler: five "no_handler" answers drop it; the refresh
        // signal sends the evidence to the upload host.
        List<LocalServer.Request> puts = new ArrayList<>();
        // Every poll answers any pending handler call with no_handler, so each repeated call gets
        // its answer, and then gathers PUTs to the media host.
        await(() -> {
            RecordingWebView.answer("__nativeNotificationsOnEventV2", "\"no_handler\"");
            for (LocalServer.Request r : backend.received()) {
                if (r.host.equals("media-store.example") && r.method.equals("PUT")) {
                    puts.add(r);
                }
            }
            return !puts.isEmpty();
        }, 20_000, "the evidence upload");
        // Exactly one pre-sign request and one PUT are allowed.
        assertEquals(1, backend.received("uploads.example", "/storage/pre-sign").size());
        assertEquals(backend.received().toString(), 1, puts.size());
        // The upload is looked up by its path without the leading slash, and it must start with
        // PK, the zip signature.
        byte[] zip = backend.uploaded(puts.get(0).path.substring(1));
        assertTrue(zip != null && zip[0] == 'P' && zip[1] == 'K');
    }

    /**
     * For a restricted account, one stream-token request ends the session and no stream opens. The
     * token count is then unchanged after five seconds, so the app doesn't reconnect.
     */
    @Test
    public void aRestrictedAccountEndsTheSessionAndStopsReconnects() throws Exception {
        backend.restrictAccount("u10", true);
        signInWithService("u10");
        SharedPreferences prefs = activity.getSharedPreferences("auth_tokens", 0);
        await(() -> prefs.getString("refresh_token", null) == null, 20_000, "the session to end");
        int tokenRequests = backend.received("service.example", "/sse/token").size();
        assertEquals(1, tokenRequests);
        assertEquals(0, backend.openStreams("u10"));
        idle(5000);
        assertEquals(tokenRequests, backend.received("service.example", "/sse/token").size());
    }

    /** Signs in with notifications allowed: the app starts its realtime service. */
    private void signInWithService(String userId) throws Exception {
        // Permission is granted before sign-in because the check below expects the sign-in to have
        // started the realtime service.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(signIn(userId).getBoolean("ok"));
        assertEquals(RealtimeForegroundService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
