/*
 * Zero-argument function that runs one of three tasks on the given context, chosen by variant.
 * Variants 0 and 1 check a runtime permission (microphone or camera). Variants 2 and 3 collect a
 * client integrity snapshot from the context or from its application context. Any other variant
 * requests update_download access through Analytics and a TokenStore.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import android.content.Context;
import app.auth.TokenStore;
import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.integrity.ClientIntegritySnapshot;
import app.launch.StartCheck;
import app.update.Analytics;
import kotlin.jvm.internal.Lambda;

public final class PermissionProbe extends Lambda implements Function0 {
    public final int variant;
    public final Context appContext;

    public PermissionProbe(Context context, int variant) {
        super(0);
        this.variant = variant;
        this.appContext = context;
    }

    @Override
    public final Object invoke() {
        ClientIntegritySnapshot clientIntegritySnapshot;
        Context context = this.appContext;
        switch (this.variant) {
            case 0:
            case 1:
                // Both permission variants go through isPermissionGranted, which switches on
                // variant again.
                return isPermissionGranted();
            case 2:
            case 3:
                // Variant 2 uses the context exactly as given. Variant 3 first switches to its
                // application context.
                switch (this.variant) {
                    case 2:
                        CrashUtils.checkExpressionValueIsNotNull(context, "$appContext");
                        clientIntegritySnapshot = StartCheck.collectIntegritySnapshot(context);
                        break;
                    default:
                        Context applicationContext = context.getApplicationContext();
                        CrashUtils.checkExpressionValueIsNotNull(applicationContext, "getApplicationContext(...)");
                        clientIntegritySnapshot = StartCheck.collectIntegritySnapshot(applicationContext);
                        break;
                }
                return clientIntegritySnapshot;
            default:
                // A new TokenStore is built on the same context for each call.
                return Analytics.forContext(context, new TokenStore(context)).obtainAccess("update_download");
        }
    }

    public final Boolean isPermissionGranted() {
        Context context = this.appContext;
        switch (this.variant) {
            case 0:
                // A result of 0 counts as granted; 0 is the value of
                // PackageManager.PERMISSION_GRANTED. Variant 0 checks RECORD_AUDIO and every other
                // variant checks CAMERA.
                return EventTracker.permissionState(context, "android.permission.RECORD_AUDIO") == 0;
            default:
                return EventTracker.permissionState(context, "android.permission.CAMERA") == 0;
        }
    }
}
