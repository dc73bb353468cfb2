/*
 * Runnable that sends one stored crash report as a native_crash event and, on success, clears the
 * stored copy. sendBlocking runs on whichever thread executes run, and its Boolean decides the
 * cleanup: false leaves the report stored for a later attempt. An exception is logged, with a
 * message chosen by mode.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.crash3.CrashUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PendingCrashFlusher implements Runnable {
    public final Context context;
    public final TelemetryClient client;
    public final int mode;
    public final Map props;
    /**
     * The stored crash string this report was built from. It is compared with the preference
     * before removal, so the removal only happens for this same crash.
     */
    public final String pendingCrash;

    public PendingCrashFlusher(TelemetryClient client, LinkedHashMap props, Context context, String pendingCrash, int mode) {
        this.mode = mode;
        this.client = client;
        this.props = props;
        this.context = context;
        this.pendingCrash = pendingCrash;
    }

    @Override
    public final void run() {
        // Every report sent from this runnable goes under STABILITY, whatever the mode.
        Stability stability = Stability.STABILITY;
        int mode = this.mode;
        String pending = this.pendingCrash;
        Context context = this.context;
        Map map = this.props;
        TelemetryClient telemetryClient = this.client;
        // Both modes send the report and clear the stored crash; they differ only in the log message
        switch (mode) {
            case 0:
                CrashUtils.checkParameterNotNull(telemetryClient, "$client");
                CrashUtils.checkParameterNotNull(map, "$props");
                CrashUtils.checkParameterNotNull(context, "$ctx");
                CrashUtils.checkParameterNotNull(pending, "$pending");
                try {
                    if (telemetryClient.sendBlocking(stability, "native_crash", map)) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE);
                        // Clearing only when the stored value still equals pending keeps a newer
                        // crash, written while the send was in flight, from being deleted.
                        if (CrashUtils.equalsNullSafe(sharedPreferences.getString("pending_crash", null), pending)) {
                            sharedPreferences.edit().remove("pending_crash").apply();
                        }
                        break;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // An exception from the send or from preference access is only logged, and the
                    // stored crash stays for a later run.
                    Log.w("CrashReporter", "Failed to send renderer crash report", e);
                    break;
                }
            default:
                CrashUtils.checkParameterNotNull(telemetryClient, "$client");
                CrashUtils.checkParameterNotNull(map, "$props");
                CrashUtils.checkParameterNotNull(context, "$ctx");
                CrashUtils.checkParameterNotNull(pending, "$pending");
                try {
                    if (telemetryClient.sendBlocking(stability, "native_crash", map)) {
                        SharedPreferences sharedPreferences2 = context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE);
                        if (CrashUtils.equalsNullSafe(sharedPreferences2.getString("pending_crash", null), pending)) {
                            sharedPreferences2.edit().remove("pending_crash").apply();
                        }
                        break;
                    } else {
                        break;
                    }
                } catch (Exception e2) {
                    Log.w("CrashReporter", "Failed to flush pending crash", e2);
                    break;
                }
        }
    }
}
