/*
 * Tests the update install path with the manifest shadow in place. The backend publishes release
 * 9.9.9 with APK's bytes, checkUpdate offers it, and pressing the dialog's positive button starts
 * the download. In the first test the check passes: the APK is stored as update.apk in the cache,
 * and an ACTION_VIEW install intent with read permission is started through the app's
 * FileProvider. In the second, a toast reports the failure, no installer starts and the file is
 * removed. Each test expects exactly one download request.
 */
package jobs.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import host.AppHost;
import host.ShadowUpdateManifest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Behind the manifest's signature check: checkUpdate() offers the published release; 更新
 * downloads it, checks its SHA-256 and hands it to the installer through the FileProvider.
 */
@Config(shadows = ShadowUpdateManifest.class)
public class UpdateInstallTest extends PageTestBase {
    /**
     * The APK's whole content; the stored update.apk must equal these bytes.
     */
    private static final byte[] APK = "isle 9.9.9 apk".getBytes();

    @Test
    public void acceptedUpdateIsDownloadedVerifiedAndInstalled() throws Exception {
        // Here the digest check passes, so the install intent follows the download.
        backend.publishRelease("9.9.9", APK, true, "9.0.0", "notes");
        acceptOfferedUpdate();
        // The installer is started after the download and check finish, so it is awaited for up to
        // 10 s.
        await(() -> !systemStarted.isEmpty(), 10000, "the installer");
        Intent install = systemStarted.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.solmerel.isle.fileprovider", install.getData().getAuthority());
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        // Exactly one request for the versioned APK path shows the download was neither skipped
        // nor repeated.
        assertEquals(1, backend.received("download.site.example", "/isle/releases/android/isle-9.9.9.apk").size());
    }

    @Test
    public void releaseWhoseSha256DoesNotMatchIsRefused() throws Exception {
        // This overload publishes the release with the given SHA-256 string rather than one for
        // APK, so the downloaded bytes fail the check.
        backend.publishRelease("9.9.9", APK, "0000000000000000000000000000000000000000000000000000000000000000");
        acceptOfferedUpdate();
        await(() -> "安装包校验失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()), 10000, "the refusal");
        assertEquals("安装包校验失败，请联系客服", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.received("download.site.example", "/isle/releases/android/isle-9.9.9.apk").size());
        assertTrue(systemStarted.isEmpty());
        // The failed download is deleted, leaving no update.apk behind.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }

    /** Signs in as the login page does, then from the app's page runs checkUpdate() and presses 更新 on the offered update. */
    private void acceptOfferedUpdate() throws Exception {
        // FileProvider caches its roots statically: drop those of an earlier test's cache directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so setAccessible is needed before the map can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The app is allowed to request package installs, so the flow can go on to start the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A stored session is needed before checkUpdate; signIn reports ok once the login is kept.
        JSONObject stored = signIn("u-update");
        assertTrue(stored.toString(), stored.getBoolean("ok"));
        page("https://webapp.example/app/me");

        // checkUpdate runs on the bridge thread; TRUE only means the check began, while the offer
        // arrives later as the dialog.
        assertEquals(Boolean.TRUE, AppHost.onBridgeThread(() -> bridge.checkUpdate()));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
                10000, "the update offer");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button starts the download that both tests then follow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
