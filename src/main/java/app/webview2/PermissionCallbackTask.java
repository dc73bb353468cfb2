package app.webview2;

import android.content.ActivityNotFoundException;

import app.bridge.ErrorCode;
import app.update.Analytics;
import com.solmerel.isle.MainActivity;
import collections.LambdaBase;
import core.KeyValue;
import core.Unit;
import functions.Callback;
import functions.Function1;

/**
 * Closures for permission requests, chosen by kind. Kind 0 cancels a pending RTC request, kind 1
 * requests RECORD_AUDIO, and any other kind cancels a pending microphone request.
 */
public final class PermissionCallbackTask extends LambdaBase implements Callback {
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
                // Only the callback this task was built with is cancelled. If a newer request has
                // replaced it, nothing happens.
                if (function12 != function1) {
                    return;
                }
                mainActivity.pendingRtcRequest = null;
                mainActivity.rtcPermissionCallback = null;
                function12.invoke("RTC_PERMISSION_REQUEST_CANCELLED");
                return;
            case 1:
                boolean z = MainActivity.isResumed;
                // The hold is released only when the launch fails.
                mainActivity.acquireHold();
                try {
                    mainActivity.permissionsLauncher.launch("android.permission.RECORD_AUDIO");
                    return;
                } catch (ActivityNotFoundException unused) {
                    mainActivity.micPermissionCallback = null;
                    mainActivity.releaseHold();
                    // The denial is recorded before the callback receives PERMISSION_DENIED, and
                    // the microphone callback is cleared first so it cannot fire twice.
                    mainActivity.handleDeniedPermissions(Analytics.mapOf(new KeyValue("android.permission.RECORD_AUDIO", Boolean.FALSE)));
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
