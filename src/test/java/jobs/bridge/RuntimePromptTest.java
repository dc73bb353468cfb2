/*
 * Checks the runtime permission prompts the bridge starts: voice start asks for the microphone,
 * and sign-in asks for notifications. Each prompt first shows a purpose dialog whose positive
 * button leads to the system request. A refusal is simulated by answering the last system request
 * as denied, and the toast text is then compared; which toast appears depends on whether the
 * system would still show a rationale. The notification test also checks that a refusal is
 * timestamped in the notification_permission preferences and holds off new prompts for 48 hours.
 */
package jobs.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import host.AppHost;
import host.RecordingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The microphone for voice and the notification prompt after sign-in, each with its purpose dialog; refusals toast. */
public class RuntimePromptTest extends BridgeHost {
    @Test
    public void voiceAsksForMicrophoneAndRefusalToasts() throws Exception {
        page(APP + "/app/chats/1");
        JSONObject start = call("voice", "start", "{}");
        // The start does not finish at once; it returns pending with a requestId, which the later
        // refusal reply is tied to.
        assertTrue(start.toString(), start.getJSONObject("data").getBoolean("pending"));
        Dialog dialog = answerPurposeDialogStyle();
        assertTrue(String.join("", AppHost.dialogTexts(dialog)).contains("麦克风权限：用于录制语音消息。"));
        // button1 is the dialog's positive button; idling the main looper lets the system
        // permission request be posted before refuseLastRequest reads it.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(Manifest.permission.RECORD_AUDIO);
        // With no rationale flag set, the toast adds a pointer to the system settings.
        assertEquals("已拒绝麦克风权限，相关功能将受限，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
        // The page hears that the start was refused.
        String requestId = start.getJSONObject("data").getString("requestId");
        // After collect(), sent must hold a line that carries both the start's requestId and
        // PERMISSION_DENIED.
        collect();
        assertTrue(sent.stream().anyMatch(line -> line.contains(requestId) && line.contains("PERMISSION_DENIED")));

        // A refusal the system may still ask again about does not point to the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        call("voice", "start", "{}");
        answerPurposeDialogStyle().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(Manifest.permission.RECORD_AUDIO);
        // With the rationale flag true, the toast stops before the settings hint.
        assertEquals("已拒绝麦克风权限，相关功能将受限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPromptAfterSignInAtMostOncePer48Hours() throws Exception {
        page(APP + "/app-login");
        signIn("u1");
        Dialog dialog = answerPurposeDialogStyle();
        assertTrue(String.join("", AppHost.dialogTexts(dialog)).contains("通知权限"));
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("已拒绝通知权限，相关功能将受限，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
        // The read defaults to 0, so a nonzero value proves the refusal time was saved.
        long declinedAt = activity.getSharedPreferences("notification_permission", 0).getLong("last_declined_at_ms", 0);
        assertNotEquals(0, declinedAt);

        // Signing in again within 48 h asks nothing.
        page(APP + "/app-login");
        signIn("u2");
        // Unlike the u1 sign-in, which needed answerPurposeDialogStyle, nothing is waiting on
        // STYLE_SCRIPT for u2.
        assertFalse(RecordingWebView.waiting(STYLE_SCRIPT));
        // Once 48 h have passed, it asks again.
        activity.getSharedPreferences("notification_permission", 0).edit()
                .putLong("last_declined_at_ms", declinedAt - 48L * 3600 * 1000).commit();
        page(APP + "/app-login");
        signIn("u3");
        // Here answerPurposeDialogStyle alone is the check that the prompt reappeared.
        answerPurposeDialogStyle();
    }

    /**
     * Answers the latest system permission request as denied. It asserts that exactly the given
     * permission was asked for, passes -1 (PERMISSION_DENIED) as its result, and idles so the
     * toast and the page reply are posted.
     */
    private void refuseLastRequest(String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ShadowLooper.idleMainLooper();
    }
}
