/*
 * Exercises the sound bridge module: getMuted and setMuted on the settings page, then two local
 * notifications posted from the chats page, one while muted and one after unmuting, told apart by
 * their titles. The mute flag is set on one page and read when a notification is built on another,
 * so the order of page loads and calls matters. Finally, it checks that loop and one-shot sounds
 * answer ok under a silent ringer and that an unknown sound id is rejected.
 */
package jobs.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;

/** The mute setting silences message notifications; the sounds answer by id. */
public class SoundTest extends BridgeHost {
    @Test
    public void muteSilencesNotificationsAndSoundsPlay() throws Exception {
        page(APP + "/app/me/settings");
        // Granting the notification permission lets showLocal's notifications be posted and then
        // found in the manager's shadow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(call("sound", "getMuted", "{}").getJSONObject("data").getBoolean("muted"));
        assertTrue(call("sound", "setMuted", "{\"muted\":true}").getBoolean("ok"));
        assertTrue(call("sound", "getMuted", "{}").getJSONObject("data").getBoolean("muted"));
        // setMuted without a muted field is refused, and the earlier true value stays in place.
        assertEquals("INVALID_PARAMS", code(call("sound", "setMuted", "{}")));

        // Ann is shown while muted; the page returns to settings to unmute before Bob is shown.
        page(APP + "/app/chats");
        call("notifications", "showLocal", "{\"title\":\"Ann\",\"sessionId\":\"s1\"}");
        page(APP + "/app/me/settings");
        call("sound", "setMuted", "{\"muted\":false}");
        page(APP + "/app/chats");
        call("notifications", "showLocal", "{\"title\":\"Bob\",\"sessionId\":\"s2\"}");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification muted = null;
        Notification loud = null;
        // Assigns by title: Ann goes to muted and every other posted notification to loud, so with
        // these two posts Bob ends up in loud.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("Ann".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                muted = n;
            } else {
                loud = n;
            }
        }
        // A silent notification alerts through its group summary only.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, muted.getGroupAlertBehavior());
        assertEquals(Notification.GROUP_ALERT_ALL, loud.getGroupAlertBehavior());

        // With the ringer silent the sounds answer ok without playing; only the four ids are known.
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(call("sound", "playLoop", "{\"id\":\"ringtone\"}").getBoolean("ok"));
        assertTrue(call("sound", "stopLoop", "{\"id\":\"ringtone\"}").getBoolean("ok"));
        assertTrue(call("sound", "playOnce", "{\"id\":\"message\"}").getBoolean("ok"));
        // msg_notification is not one of the accepted ids, so playLoop refuses it even though the
        // ringer is silent.
        assertEquals("INVALID_PARAMS", code(call("sound", "playLoop", "{\"id\":\"msg_notification\"}")));
    }
}
