/*
 * Runs one of four activity actions, chosen by kind: recovering from a lost WebView renderer,
 * posting MainActivityAction 4 or 5 to the UI thread, or requesting the notification permission.
 * invoke always delegates to runAction, which branches on kind; any kind other than 0, 1 or 2
 * takes the notification permission branch. The renderer branch sends a rate-limited crash report,
 * ends any active native call and then recreates the activity.
 */
package app.webview2;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.solmerel.isle.MainActivity;

import app.crash.PendingCrashFlusher;
import app.crash.TelemetryClient;
import app.bridge.NativeCallBridge;
import app.crash3.CrashUtils;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * invoke() sends every kind to runAction; kind alone picks the behavior.
 */
public final class ActivityAction extends Lambda implements Function0 {
    /**
     * Fixed at construction; runAction switches on it.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(MainActivity mainActivity, int i) {
        // Arity 0 matches Function0, so callers invoke this with no arguments.
        super(0);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                runAction();
                return unit;
            case 1:
                runAction();
                return unit;
            case 2:
                runAction();
                return unit;
            default:
                runAction();
                return unit;
        }
    }

    public final void runAction() {
        switch (this.kind) {
            case 0:
                long currentTimeMillis = System.currentTimeMillis();
                // Renderer crash reports are sent at most once every five minutes.
                if (currentTimeMillis - CrashUtils.lastSendTime >= 300000) {
                    // The timestamp is updated before the report is saved, so a failed save still
                    // starts the five-minute window. For example, with lastSendTime at 1,000,000
                    // and now at 1,200,000, the gap of 200,000 is under 300,000, so no report is
                    // built, but the recovery steps below still run.
                    CrashUtils.lastSendTime = currentTimeMillis;
                    LinkedHashMap buildCommonParams = CrashUtils.buildCommonParams();
                    buildCommonParams.put("error_class", "WebViewRendererCrash");
                    buildCommonParams.put("error_message", "WebView render process gone");
                    buildCommonParams.put("reason", "renderer_gone");
                    buildCommonParams.put("stack", "");
                    // A non-null result from savePendingCrash is passed to a flusher on its own
                    // named thread, together with the app context and telemetry client. If either
                    // of those is null, nothing is flushed here.
                    String savePendingCrash = CrashUtils.savePendingCrash(buildCommonParams);
                    if (savePendingCrash != null) {
                        Context context = CrashUtils.appContext;
                        if (context != null) {
                            TelemetryClient client = TelemetryClient.instance;
                            if (client != null) {
                                PendingCrashFlusher flusher = new PendingCrashFlusher(client, buildCommonParams, context, savePendingCrash, 0);
                                new Thread(flusher, "isle-renderer-crash-report").start();
                            }
                        }
                    }
                }
                // This runs whether or not a report was sent, so a native call never outlives the
                // renderer it was using.
                NativeCallBridge nativeCallBridge = this.activity.bridgeCall;
                if (nativeCallBridge != null) {
                    nativeCallBridge.endNativeCall("webview_renderer_gone");
                }
                MainActivity.recreateWithRecovery(this.activity, "renderer_gone");
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.runOnUiThread(new MainActivityAction(mainActivity2, 4));
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.runOnUiThread(new MainActivityAction(mainActivity3, 5));
                return;
            default:
                MainActivity mainActivity4 = this.activity;
                // beginSuspend is paired with endSuspend in the catch when the launch fails.
                mainActivity4.beginSuspend();
                try {
                    mainActivity4.fileChooserLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
                    return;
                } catch (ActivityNotFoundException unused) {
                    mainActivity4.endSuspend();
                    // A failed launch is handled as a denial. The same handler receives a
                    // one-entry map that sets the notification permission to false.
                    mainActivity4.handleDeniedPermissions(MapsKt.mapOf(new Pair("android.permission.POST_NOTIFICATIONS", Boolean.FALSE)));
                    return;
                }
        }
    }
}
