/*
 * Downloads and installs an app update on a worker thread through run(). It first asks the
 * installer for an access result: a blocked or upgrade-required integrity code posts a UI-thread
 * step, and any other failure is reported as token_unavailable. With a token, it builds a signed
 * GET for the manifest's https APK URL. A redirect, a 200 body or a 403 then goes to the matching
 * installer step. A verified file is handed to install() on the UI thread, which either launches
 * the installer or saves the file and activity in UpdateInstaller's statics while asking for
 * install permission.
 */
package app.update;

import android.util.Log;

import androidx.activity.p_2;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.ErrorResult;
import app.auth.SuccessResult;
import app.bridge.ErrorCode;
import app.media.DialogClickHandler;

import com.ralnevan.lite.AppSupport;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Worker-thread download of the update APK described by a verified manifest. The first hop is an
 * authenticated, integrity-signed GET to the manifest's apk_url on the site; its redirect is
 * followed once by UpdateInstaller.downloadFromRedirect. A verified file goes to the installer,
 * or waits in UpdateInstaller.cacheDir until installs from unknown sources are allowed.
 */
public final class UpdateDownloadTask implements Runnable {
    public final UpdateInstaller installer;
    public final UpdateManifest manifest;
    public final AppCompatActivity activity;

    public UpdateDownloadTask(UpdateInstaller installer, UpdateManifest manifest, AppCompatActivity activity) {
        this.installer = installer;
        this.manifest = manifest;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UpdateInstaller installer = this.installer;
        AppCompatActivity activity = this.activity;
        try {
            // Any result that is neither an ErrorResult nor a SuccessResult also stops the run
            // below.
            Object access = installer.uiExecutor.invoke();
            if (access instanceof ErrorResult) {
                ErrorCode code = ((ErrorResult) access).code;
                // The integrity gate refused this build: only the official site can help.
                if (code == ErrorCode.CLIENT_INTEGRITY_BLOCKED || code == ErrorCode.CLIENT_INTEGRITY_UPGRADE_REQUIRED) {
                    activity.runOnUiThread(new p_2(activity, 20, installer));
                    return;
                }
                installer.reportError("first_hop_auth", "token_unavailable", null, "site");
                return;
            }
            if (!(access instanceof SuccessResult)) {
                installer.reportError("first_hop_auth", "token_unavailable", null, "site");
                return;
            }
            // parse gives null for a malformed URL; plain http is refused too.
            HttpUrl url = HttpUrl.parse(this.manifest.apkUrl);
            if (url == null || !url.isHttps()) {
                installer.reportError("first_hop_policy", "url_invalid", null, "site");
                return;
            }
            String query = url.encodedQuery();
            String pathWithQuery = query == null ? url.encodedPath() : url.encodedPath() + "?" + query;
            Request.Builder builder = new Request.Builder().url(url).get();
            builder.header("Authorization", "Bearer " + ((SuccessResult) access).token);
            builder.header("X-Client-Platform", "android");
            // GET has no body, so the signature covers an empty byte array.
            Map<?, ?> signed = installer.fileCache.signHeaders("GET", new byte[0], pathWithQuery);
            // header() replaces any earlier value under the same name, so a signed header
            // overrides the ones set above.
            for (Map.Entry<?, ?> entry : signed.entrySet()) {
                builder.header(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            File target = new File(activity.getCacheDir(), "update.apk");
            File verified;
            // try-with-resources closes the response once either download step has consumed it, or
            // on a return or exception.
            try (Response response = installer.httpClient.newCall(builder.build()).execute()) {
                int status = response.code();
                // Every 3xx goes to the redirect step. Any status other than 3xx, 200 or 403 (for
                // example 404 or 204) is reported with its code.
                if (status >= 300 && status < 400) {
                    verified = installer.downloadFromRedirect(response, target, this.manifest.sha256);
                } else if (status == 200) {
                    verified = installer.downloadApk(response, target, this.manifest.sha256, "site");
                } else if (status == 403) {
                    activity.runOnUiThread(new p_2(activity, 20, installer));
                    return;
                } else {
                    installer.reportError("first_hop_http", "http_error", status, "site");
                    return;
                }
            }
            // A null file means the download step did not produce a verified APK. The run then
            // ends with no completion event and no install.
            if (verified == null) {
                return;
            }
            AppSupport.reportEvent("update_download_complete", java.util.Collections.emptyMap());
            activity.runOnUiThread(() -> install(activity, verified));
        } catch (Exception e) {
            Log.w("UpdateInstaller", "APK download failed", e);
            installer.reportError("download", "exception", null, "site");
        }
    }

    // UI thread: install now, or ask for the unknown-sources permission and keep the file for
    // MainActivity.onResume to retry.
    private static void install(AppCompatActivity activity, File file) {
        // The activity may have finished while the download ran.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            UpdateInstaller.analytics.launchInstaller(activity, file);
            return;
        }
        // The weak reference keeps the retry from holding a finished activity alive.
        UpdateInstaller.cacheDir = file;
        UpdateInstaller.weakRef = new WeakReference<>(activity);
        // Because the dialog is not cancelable, back or an outside tap cannot close it; only the
        // two buttons can.
        new AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请允许本应用安装未知应用，返回后将继续安装更新。")
                .setPositiveButton("去设置", new DialogClickHandler(1, activity))
                .setNegativeButton("取消", new UpdateCancelListener())
                .setCancelable(false)
                .create()
                .show();
    }
}
