/*
 * Calls the page's WebChromeClient onPermissionRequest directly with a recording PermissionRequest
 * and walks each branch. These are the purpose dialog, whose style script is answered first, and
 * then the system prompt, which is fed back through onRequestPermissionsResult. The grant test
 * follows the confirm-and-allow path for the microphone. The denial test covers a request with an
 * extra resource, a cancelled dialog, a refused camera prompt, and a permission already held,
 * which is granted at once.
 */
package jobs.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The page's getUserMedia goes through the purpose dialog and the system prompt before it is granted. */
public class PagePermissionTest extends BridgeHost {
    /**
     * The WebView resource string for microphone capture; confirming the dialog leads to a
     * RECORD_AUDIO prompt.
     */
    static final String MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    @Test
    public void getUserMediaAsksWithPurposeThenGrants() throws Exception {
        page(APP + "/app/chats/1");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        PageRequest request = new PageRequest(MIC);
        chrome.onPermissionRequest(request);

        // The dialog is only shown after the page's colours come back, so the style script is
        // answered before the dialog is looked up.
        Dialog dialog = answerStyleAndGetDialog();
        assertTrue(String.join(" | ", AppHost.dialogTexts(dialog)), String.join("", AppHost.dialogTexts(dialog)).contains("麦克风权限"));
        // button1 is the dialog's positive button; clicking it leads to the system prompt.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 is PERMISSION_GRANTED; the shadow grant is set first so any later permission check
        // agrees with the result.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {MIC}, request.granted);
    }

    @Test
    public void refusalsAndOtherResourcesDeny() throws Exception {
        page(APP + "/app/chats/1");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Anything but audio/video capture is denied at once.
        PageRequest other = new PageRequest(MIC, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(other);
        // Checked with no looper idle in between, so this refusal must happen synchronously inside
        // onPermissionRequest.
        assertTrue(other.denied);

        // Cancelling the purpose dialog denies.
        PageRequest cancelled = new PageRequest(MIC);
        chrome.onPermissionRequest(cancelled);
        // button2 is the dialog's negative button.
        answerStyleAndGetDialog().findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.denied);

        // Refusing the system prompt denies.
        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(refused);
        answerStyleAndGetDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // -1 is PERMISSION_DENIED, the refused system prompt.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ShadowLooper.idleMainLooper();
        assertTrue(refused.denied);
        // A refusal must not also grant.
        assertNull(refused.granted);

        // Held permissions are granted without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest held = new PageRequest(MIC);
        chrome.onPermissionRequest(held);
        // Granted with no dialog and no looper idle, so a held permission is granted
        // synchronously.
        assertArrayEquals(new String[] {MIC}, held.granted);
    }

    /**
     * The title check makes sure the dialog found is the purpose dialog and not some other one.
     */
    Dialog answerStyleAndGetDialog() throws Exception {
        Dialog dialog = answerPurposeDialogStyle();
        assertEquals("权限说明", ((android.widget.TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        return dialog;
    }

    /**
     * Records what the app does with the request: granted keeps the array passed to grant, and
     * denied turns true on deny. The origin is always the app's page.
     */
    static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(APP);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
