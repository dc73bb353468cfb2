package jobs.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.List;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

/**
 * checkUpdate() from the page fetches the manifest; the local server can't sign it with the
 * maker's key, so the embedded key refuses it: no update is offered and the page's user is told the
 * check failed.
 */
public class UpdateTest extends PageTestBase {
    @Test
    public void unsignedManifestIsRefused() throws Exception {
        backend.publishRelease("9.9.9", "apk".getBytes(), true, "9.0.0", "notes");
        page("https://webapp.example/app/me");

        assertEquals(Boolean.TRUE, AppHost.onBridgeThread(() -> bridge.checkUpdate()));
        assertTrue(ShadowToast.showedToast("正在检查更新..."));
        await(() -> "检查失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000, "the check's failure");
        assertEquals("检查失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        List<LocalServer.Request> fetched = backend.received("downloads.example", "/ota/update.json");
        assertEquals(1, fetched.size());
        // The manifest came back (its ETag is kept), and was refused after that.
        assertTrue(activity.getSharedPreferences("update_checker", 0).getString("etag", null) != null);
        // Neither the update dialog nor the APK download follows the refused manifest.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(0, backend.received("site.example", "/downloads/app-release.apk").size());
    }
}
