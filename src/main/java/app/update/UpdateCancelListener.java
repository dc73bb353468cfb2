/*
 * Cancel-button handler for the update install dialog. It deletes any cached download held in
 * UpdateInstaller's static cacheDir and clears that field and the static weakRef, so no install
 * state outlives the dismissal. It then reports the cancellation with reason user_dismissed.
 */
package app.update;

import android.content.DialogInterface;

import app.crash.Stability;
import app.crash.TelemetryClient;

import java.io.File;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class UpdateCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        File file = UpdateInstaller.cacheDir;
        if (file != null) {
            file.delete();
        }
        UpdateInstaller.cacheDir = null;
        UpdateInstaller.weakRef = null;
        Map map = MapsKt.mapOf(new Pair("reason", "user_dismissed"));
        // Telemetry is skipped when no client instance exists yet.
        TelemetryClient telemetryClient = TelemetryClient.instance;
        if (telemetryClient != null) {
            telemetryClient.sendInBackground(Stability.STABILITY, "update_install_cancelled", map);
        }
    }
}
