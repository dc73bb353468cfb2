package app.update;

import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;

import com.solmerel.isle.R;

import e.AlertDialogBuilder;
import e.AlertParams;
import e.HashUtil;
import e.HostActivity;

import w2.Function1;

/**
 * Notifies listeners and then shows the update dialog; it must run on the UI thread because it
 * creates and shows a dialog.
 */
public final class UpdateDialogTask implements Runnable {
    public final HostActivity activity;
    public final Function1 callback;
    public final UpdateManifest manifest;
    public final UpdateChecker owner;
    public final boolean shouldUpdate;

    public UpdateDialogTask(UpdateChecker updateChecker, UpdateManifest updateManifest, boolean shouldUpdate, Function1 function1, HostActivity hostActivity) {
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
        // The task's shouldUpdate flag fills the decision's isForced slot, while shouldUpdate is
        // always true here. Listeners are told before the dialog is built.
        updateChecker.notifyListeners(new UpdateDecision(manifest, true, this.shouldUpdate), this.callback);
        String str = manifest.latestVersion;
        String str2 = manifest.releaseNotes;
        // Without release notes, the message starts with a generated headline that includes the
        // latest version; the version line always follows a blank line.
        if (str2 == null) {
            str2 = HashUtil.format("发现新版本 ", str);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append((CharSequence) str2);
        spannableStringBuilder.append((CharSequence) "\n\n");
        spannableStringBuilder.append((CharSequence) ("版本：" + str));
        SpannedString spannedString = new SpannedString(spannableStringBuilder);
        HostActivity hostActivity = this.activity;
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(hostActivity);
        ((AlertParams) alertDialogBuilder.params).title = "发现新版本";
        CrashUtils.checkParameterNotNull(hostActivity, "context");
        int iconId = R.mipmap.ic_launcher;
        // Builds in the "neice" channel show their own launcher icon in the dialog.
        if (CrashUtils.equalsNullSafe(EventTracker.getChannel(hostActivity), "neice")) {
            iconId = R.mipmap.ic_launcher_neice;
        }
        ((AlertParams) alertDialogBuilder.params).iconId = iconId;
        ((AlertParams) alertDialogBuilder.params).message = spannedString;
        // Kind 0 selects the download branch of UpdateDialogClickListener.
        UpdateDialogClickListener updateDialogClickListener = new UpdateDialogClickListener(hostActivity, manifest, 0);
        AlertParams alertParams = (AlertParams) alertDialogBuilder.params;
        alertParams.positiveText = "更新";
        alertParams.positiveListener = updateDialogClickListener;
        // A forced update gets no negative button and cannot be cancelled, so the update button is
        // the only way out.
        boolean forced = this.shouldUpdate;
        if (forced) {
            ((AlertParams) alertDialogBuilder.params).cancelable = false;
        } else {
            alertParams.negativeText = "稍后";
            alertParams.negativeListener = null;
        }
        alertDialogBuilder.create().show();
    }
}
