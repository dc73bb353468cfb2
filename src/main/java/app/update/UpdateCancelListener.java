package app.update;

import android.content.DialogInterface;

import app.crash.Stability;
import app.crash.TelemetryClient;

import java.io.File;
import java.util.Map;

import k2.KeyValue;

/**
 * Cancel handler for the install prompt: deletes the file in cacheDir, clears the static installer
 * references, and reports update_install_cancelled.
 */
public final class UpdateCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        File file = UpdateInstaller.cacheDir;
        if (file != null) {
            // The static fields are cleared whether or not deletion succeeds.
            file.delete();
        }
        UpdateInstaller.cacheDir = null;
        UpdateInstaller.installerRef = null;
        Map map = Analytics.mapOf(new KeyValue("reason", "user_dismissed"));
        Map map2 = TelemetryClient.rtcKeyAliases;
        TelemetryClient telemetryClient = TelemetryClient.instance;
        if (telemetryClient != null) {
            TelemetryClient.send(telemetryClient, Stability.STABILITY, "update_install_cancelled", map);
        }
    }
}
