/*
 * Builds and shows the new-version alert for a fetched manifest, after first notifying the
 * checker's listeners with a decision that marks the update as offered. Because it creates a
 * dialog, it has to run on the activity's main thread. The positive button hands the manifest to
 * UpdateDialogClickListener kind 0, which performs the download.
 */
package app.update;

import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;

import com.solmerel.isle.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.HashUtil;

import kotlin.jvm.functions.Function1;

public final class UpdateDialogTask implements Runnable {
    public final AppCompatActivity activity;
    public final Function1 callback;
    public final UpdateManifest manifest;
    public final UpdateChecker owner;
    public final boolean shouldUpdate;

    public UpdateDialogTask(UpdateChecker updateChecker, UpdateManifest updateManifest, boolean shouldUpdate, Function1 function1, AppCompatActivity hostActivity) {
        this.owner = updateChecker;
        this.manifest = updateManifest;
        this.shouldUpdate = shouldUpdate;
        this.callback = function1;
        this.activity = hostActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UpdateChecker updateChecker = this.owner;
        CrashUtils.checkParameterNotNull(updateChecker, "this$0");
        UpdateManifest manifest = this.manifest;
        CrashUtils.checkParameterNotNull(manifest, "$manifest");
        // Listeners hear the decision before the dialog exists. shouldUpdate is always true here,
        // and this task's shouldUpdate flag becomes the decision's isForced.
        updateChecker.notifyListeners(new UpdateDecision(manifest, true, this.shouldUpdate), this.callback);
        String str = manifest.latestVersion;
        String str2 = manifest.releaseNotes;
        // When the manifest has no release notes, a new-version line built from latestVersion
        // takes their place.
        if (str2 == null) {
            str2 = HashUtil.format("发现新版本 ", str);
        }
        // The message is the notes, a blank line, then a version label, frozen into an immutable
        // SpannedString.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append((CharSequence) str2);
        spannableStringBuilder.append((CharSequence) "\n\n");
        spannableStringBuilder.append((CharSequence) ("版本：" + str));
        SpannedString spannedString = new SpannedString(spannableStringBuilder);
        AppCompatActivity hostActivity = this.activity;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostActivity);
        alertDialogBuilder.setTitle("发现新版本");
        CrashUtils.checkParameterNotNull(hostActivity, "context");
        int iconId = R.mipmap.ic_launcher;
        // The neice channel shows the ic_launcher_neice icon; every other channel uses the regular
        // launcher icon.
        if (CrashUtils.equalsNullSafe(EventTracker.getChannel(hostActivity), "neice")) {
            iconId = R.mipmap.ic_launcher_neice;
        }
        alertDialogBuilder.setIcon(iconId);
        alertDialogBuilder.setMessage(spannedString);
        UpdateDialogClickListener updateDialogClickListener = new UpdateDialogClickListener(hostActivity, manifest, 0);
        alertDialogBuilder.setPositiveButton("更新", updateDialogClickListener);
        boolean forced = this.shouldUpdate;
        // A forced update gets no "later" button and cannot be cancelled with back or an outside
        // tap. Otherwise the "later" button has a null listener, so it only closes the dialog.
        if (forced) {
            alertDialogBuilder.setCancelable(false);
        } else {
            alertDialogBuilder.setNegativeButton("稍后", null);
        }
        alertDialogBuilder.create().show();
    }
}
