/*
 * Click handler shared by two update-dialog buttons and chosen by kind. Kind 0 expects an
 * UpdateManifest payload and starts a URL-checked APK download through a fresh UpdateInstaller on
 * a new thread. Any other kind expects an UpdateInstaller payload and opens a fixed web page in a
 * browser. The payload type must match the kind, or the cast throws ClassCastException.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    public final Object payload;

    public UpdateDialogClickListener(AppCompatActivity hostActivity, Object obj, int kind) {
        this.kind = kind;
        this.activity = hostActivity;
        this.payload = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                AppCompatActivity activity = this.activity;
                UpdateManifest manifest = (UpdateManifest) this.payload;
                CrashUtils.checkParameterNotNull(manifest, "$manifest");
                // A new installer is built from the host activity on each click, and its context
                // is what the download task receives below.
                UpdateInstaller updateInstaller2 = new UpdateInstaller(activity);
                Context context = updateInstaller2.context;
                // If the installer's context is not an AppCompatActivity, the click does nothing.
                AppCompatActivity activity2 = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
                if (activity2 != null) {
                    // Refuse the download when the APK URL doesn't match the site URL
                    Object resolvedUrl = CrashUtils.matchApkUrl(updateInstaller2.siteUrl, manifest.apkUrl);
                    // For a rejected URL, the user sees a refusal message and an update_error
                    // event tagged with action url_check and reason api_url_mismatch is sent;
                    // nothing is downloaded.
                    if (resolvedUrl == null) {
                        updateInstaller2.showMessage("更新地址不安全，已拒绝安装");
                        Map map = MapsKt.mapOf(new Pair("action", "url_check"), new Pair("reason", "api_url_mismatch"));
                        TelemetryClient telemetryClient = TelemetryClient.instance;
                        if (telemetryClient != null) {
                            telemetryClient.sendInBackground(Stability.STABILITY, "update_error", map);
                        }
                    } else {
                        // The start event carries no attributes. The progress message appears
                        // before the thread starts, so the user gets feedback while the download
                        // runs off the UI thread.
                        Map map3 = MapsKt.emptyMap();
                        TelemetryClient telemetryClient2 = TelemetryClient.instance;
                        if (telemetryClient2 != null) {
                            telemetryClient2.sendInBackground(Stability.STABILITY, "update_download_start", map3);
                        }
                        updateInstaller2.showMessage("正在下载更新...");
                        new Thread(new UpdateDownloadTask(updateInstaller2, manifest, activity2)).start();
                    }
                }
                break;
            default:
                // Non-zero kinds use the payload slot for the installer, which here only shows
                // error messages.
                UpdateInstaller updateInstaller = (UpdateInstaller) this.payload;
                Context hostActivity2 = this.activity;
                CrashUtils.checkParameterNotNull(hostActivity2, "$activity");
                CrashUtils.checkParameterNotNull(updateInstaller, "this$0");
                // The BROWSABLE category restricts matching to activities that declare they accept
                // links opened from a browser context.
                Intent addCategory = new Intent("android.intent.action.VIEW", Uri.parse("https://portal.example/app/me")).addCategory("android.intent.category.BROWSABLE");
                CrashUtils.checkExpressionValueIsNotNull(addCategory, "addCategory(...)");
                try {
                    hostActivity2.startActivity(addCategory);
                    return;
                } catch (ActivityNotFoundException unused) {
                    updateInstaller.showMessage("未找到浏览器，请手动访问 portal.example");
                    break;
                } catch (SecurityException unused2) {
                    updateInstaller.showMessage("无法打开浏览器，请手动访问 portal.example");
                    return;
                }
        }
    }
}
