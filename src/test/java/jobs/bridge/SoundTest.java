package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static jobs.bridge.BridgeHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;

import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J18: the mute setting silences message notifications; the sounds answer by id. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class SoundTest {
    @Test
    public void muteSilencesNotificationsAndSoundsPlay() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/me/settings");
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(host.call("sound", "getMuted", "{}").getJSONObject("data").getBoolean("muted"));
        assertTrue(host.call("sound", "setMuted", "{\"muted\":true}").getBoolean("ok"));
        assertTrue(host.call("sound", "getMuted", "{}").getJSONObject("data").getBoolean("muted"));
        assertEquals("INVALID_PARAMS", code(host.call("sound", "setMuted", "{}")));

        host.goTo(APP + "/app/chats");
        host.call("notifications", "showLocal", "{\"title\":\"Ann\",\"sessionId\":\"s1\"}");
        host.goTo(APP + "/app/me/settings");
        host.call("sound", "setMuted", "{\"muted\":false}");
        host.goTo(APP + "/app/chats");
        host.call("notifications", "showLocal", "{\"title\":\"Bob\",\"sessionId\":\"s2\"}");
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        Notification muted = null;
        Notification loud = null;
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
        host.activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(host.call("sound", "playLoop", "{\"id\":\"ringtone\"}").getBoolean("ok"));
        assertTrue(host.call("sound", "stopLoop", "{\"id\":\"ringtone\"}").getBoolean("ok"));
        assertTrue(host.call("sound", "playOnce", "{\"id\":\"message\"}").getBoolean("ok"));
        assertEquals("INVALID_PARAMS", code(host.call("sound", "playLoop", "{\"id\":\"msg_notification\"}")));
    }
}
