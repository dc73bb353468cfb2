package jobs.bridge;

import static jobs.bridge.BridgeHost.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import host.AppHost;
import host.HostRunner;
import host.RecordingWebView;
import host.ShadowStartCheck;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

/** J08: the microphone for voice and the notification prompt after sign-in, each with its purpose dialog; refusals toast. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, StyledPageWebView.class})
public class RuntimePromptTest {
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void voiceAsksForMicrophoneAndRefusalToasts() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app/chats/1");
        JSONObject start = host.call("voice", "start", "{}");
        assertTrue(start.toString(), start.getJSONObject("data").getBoolean("pending"));
        Dialog dialog = host.answerPurposeDialogStyle();
        assertTrue(String.join("", AppHost.dialogTexts(dialog)).contains("麦克风权限：用于录制语音消息。"));
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(host, Manifest.permission.RECORD_AUDIO);
        assertEquals("已拒绝麦克风权限，相关功能将受限，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
        // The page hears that the start was refused.
        String requestId = start.getJSONObject("data").getString("requestId");
        assertTrue(RecordingWebView.drain().stream().anyMatch(line -> line.contains(requestId) && line.contains("PERMISSION_DENIED")));

        // A refusal the system may still ask again about does not point to the settings.
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        host.call("voice", "start", "{}");
        host.answerPurposeDialogStyle().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(host, Manifest.permission.RECORD_AUDIO);
        assertEquals("已拒绝麦克风权限，相关功能将受限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPromptAfterSignInAtMostOncePer48Hours() throws Exception {
        BridgeHost host = new BridgeHost().goTo(APP + "/app-login");
        signIn(host, "u1");
        Dialog dialog = host.answerPurposeDialogStyle();
        assertTrue(String.join("", AppHost.dialogTexts(dialog)).contains("通知权限"));
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        refuseLastRequest(host, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("已拒绝通知权限，相关功能将受限，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
        long declinedAt = host.activity.getSharedPreferences("notification_permission", 0).getLong("last_declined_at_ms", 0);
        assertNotEquals(0, declinedAt);

        // Signing in again within 48 h asks nothing.
        signIn(host, "u2");
        assertEquals(null, StyledPageWebView.styleCallback);
        // Once 48 h have passed, it asks again.
        host.activity.getSharedPreferences("notification_permission", 0).edit()
                .putLong("last_declined_at_ms", declinedAt - 48L * 3600 * 1000).commit();
        signIn(host, "u3");
        host.answerPurposeDialogStyle();
    }

    private static void signIn(BridgeHost host, String user) throws Exception {
        host.goTo(APP + "/app-login");
        JSONObject tokens = LocalServer.get().backend.login(user);
        JSONObject session = new JSONObject().put("refreshToken", tokens.getString("refresh_token"))
                .put("accessToken", tokens.getString("access_token")).put("accessExpiresAt", tokens.get("access_expires_at").toString());
        JSONObject reply = host.call("auth", "setSession", session.toString());
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("pending"));
        String requestId = reply.getJSONObject("data").getString("requestId");
        for (int i = 0; i < 2000 && RecordingWebView.drain().stream().noneMatch(line -> line.contains(requestId)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void refuseLastRequest(BridgeHost host, String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ShadowLooper.idleMainLooper();
    }
}
