/*
 * Checks notifications.available and showLocal on a chat page, switching the POST_NOTIFICATIONS
 * grant. A denial, or a sessionId equal to the chat in the URL, answers shown false and posts
 * nothing. Another chat's notification is posted with its title trimmed. A blank title, or a
 * sessionId with a space, is refused as INVALID_PARAMS.
 */
package jobs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** notifications.available and showLocal post a local notification, but not for the chat on screen. */
public class NotificationsTest extends BridgeHost {
    @Test
    public void showLocalPostsNotification() throws Exception {
        page(APP + "/app/chats/abc");
        JSONObject available = call("notifications", "available", "{}").getJSONObject("data");
        assertTrue(available.getBoolean("enabled"));
        assertEquals("native_local", available.getString("owner"));

        // Without the runtime permission nothing is shown.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The missing permission still answers ok with shown false rather than an error, since
        // shown reads the data object.
        assertFalse(shown(call("notifications", "showLocal", "{\"title\":\"Ann\",\"body\":\"hi\",\"sessionId\":\"xyz\"}")));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The chat on screen gets none; another chat does.
        assertFalse(shown(call("notifications", "showLocal", "{\"title\":\"Ann\",\"body\":\"hi\",\"sessionId\":\"abc\"}")));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Neither of the two refused calls reached the notification manager.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // The surrounding spaces in the title are trimmed, as the EXTRA_TITLE check below shows.
        assertTrue(shown(call("notifications", "showLocal", "{\"title\":\" Ann \",\"body\":\"hi\",\"sessionId\":\"xyz\"}")));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Ann", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertEquals("INVALID_PARAMS", code(call("notifications", "showLocal", "{\"title\":\"  \"}")));
        assertEquals("INVALID_PARAMS", code(call("notifications", "showLocal", "{\"title\":\"A\",\"sessionId\":\"a b\"}")));
    }

    /**
     * Throws if the reply has no data object, so an error reply fails the test instead of reading
     * as false.
     */
    private static boolean shown(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getBoolean("shown");
    }
}
