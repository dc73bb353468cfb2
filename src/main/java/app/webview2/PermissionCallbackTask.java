/*
 * Deferred callback used around microphone and RTC permission requests, with kind selecting the
 * action. Kind 1 launches the audio permission request; if no activity can handle the launch, it
 * unwinds the suspend state and reports denial. Kinds 0 and 2 cancel a pending RTC or microphone
 * request, but only when the activity still holds the same callback object this task was built
 * with.
 */
package app.webview2;

import android.content.ActivityNotFoundException;

import app.bridge.ErrorCode;
import com.solmerel.isle.MainActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PermissionCallbackTask extends Lambda implements Function0 {
    public final MainActivity activity;
    public final Function1 callback;
    public final int kind;

    public PermissionCallbackTask(MainActivity activity, Function1 callback, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Every kind ends in runAction; the switch exists only to return Unit so the task
        // satisfies Function0.
        switch (this.kind) {
            case 0:
                runAction();
                return Unit.INSTANCE;
            case 1:
                runAction();
                return Unit.INSTANCE;
            default:
                runAction();
                return Unit.INSTANCE;
        }
    }

    public final void runAction() {
        int i = this.kind;
        Function1 function1 = this.callback;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Function1 function12 = mainActivity.rtcPermissionCallback;
                // Identity check: if the activity has already cleared or replaced the callback, a
                // late cancellation does nothing.
                if (function12 != function1) {
                    return;
                }
                // Both fields are cleared before the callback is invoked, so code the callback
                // runs sees no pending request.
                mainActivity.pendingRtcRequest = null;
                mainActivity.rtcPermissionCallback = null;
                function12.invoke("RTC_PERMISSION_REQUEST_CANCELLED");
                return;
            case 1:
                mainActivity.beginSuspend();
                try {
                    mainActivity.permissionsLauncher.launch("android.permission.RECORD_AUDIO");
                    return;
                } catch (ActivityNotFoundException unused) {
                    // The failure path mirrors a user denial. It clears the callback, ends the
                    // suspend begun above, records RECORD_AUDIO as refused, and answers
                    // PERMISSION_DENIED.
                    mainActivity.micPermissionCallback = null;
                    mainActivity.endSuspend();
                    mainActivity.handleDeniedPermissions(MapsKt.mapOf(new Pair("android.permission.RECORD_AUDIO", Boolean.FALSE)));
                    function1.invoke(ErrorCode.PERMISSION_DENIED);
                    return;
                }
            default:
                Function1 function13 = mainActivity.micPermissionCallback;
                if (function13 != function1) {
                    return;
                }
                mainActivity.micPermissionCallback = null;
                function13.invoke(ErrorCode.CANCELLED);
                return;
        }
    }
}
