/*
 * Drives the ongoing-call notification through reportState from the page. dialing posts
 * notification 3001 on call_service as an ongoing event, connected switches it to a chronometer
 * whose content intent returns to the call, and ended stops the service and removes the
 * notification. It also checks the wake-lock handover on a repeated connected report, and that the
 * notification's hang-up broadcast reaches the page as window.__nativeCallHangup().
 */
package jobs.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The page's call states drive the ongoing-call notification; its hang-up button reaches the page. */
public class OngoingCallServiceTest extends CallJobBase {

    @Test
    public void dialingConnectedHangupAndEnd() throws Exception {
        startAt("https://webapp.example/app/chats/abc");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        JSONObject dialing = call("call", "reportState", new JSONObject().put("state", "dialing")
                .put("sessionId", "sess-2").put("callerName", "Mika"));
        assertTrue(dialing.toString(), dialing.getBoolean("ok"));
        // idle(50) lets the started service post or update its notification before the test reads
        // it.
        idle(50);
        Notification shown = shadowOf(manager).getNotification(3001);
        assertNotNull("no call notification while dialing", shown);
        assertEquals("call_service", shown.getChannelId());
        // While dialing, the text is the connecting text; FLAG_ONGOING_EVENT keeps the user from
        // swiping it away.
        assertEquals("正在连接…", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        call("call", "reportState", new JSONObject().put("state", "connected").put("sessionId", "sess-2"));
        idle(50);
        Notification connected = shadowOf(manager).getNotification(3001);
        assertTrue(connected.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Tapping the connected notification opens an intent marked from_incoming_call, the same
        // flag the answer path sets.
        assertTrue(shadowOf(connected.contentIntent).getSavedIntent().getBooleanExtra("from_incoming_call", false));
        // A repeated connected report takes a new wake lock and lets the first one go.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        call("call", "reportState", new JSONObject().put("state", "connected").put("sessionId", "sess-2"));
        idle(50);
        assertFalse("the first call wake lock is still held", firstLock.isHeld());

        // The system delivers the notification's hang-up button to the app's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solmerel.isle.call.ACTION_HANGUP")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        awaitSent(line -> line.contains("window.__nativeCallHangup()"), 3000);

        // ended needs no sessionId.
        call("call", "reportState", new JSONObject().put("state", "ended"));
        idle(50);
        List<String> actions = startedServiceActions();
        // STOP must be the last started action, after the dialing and connected starts.
        assertEquals("com.solmerel.isle.call.STOP", actions.get(actions.size() - 1));
        assertNull("the call notification outlived the call", shadowOf(manager).getNotification(3001));
    }
}
