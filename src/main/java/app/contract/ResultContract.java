/*
 * One activity-result contract covers four launch types, chosen by kind: video capture to a
 * caller-supplied URI, image capture to a caller-supplied URI, a single runtime permission
 * request, and an IntentSenderRequest. createIntent builds the launch intent for that kind.
 * getSynchronousResult can answer a permission request without launching when the permission is
 * already held. parseResult turns the returned code and intent into a Boolean for kinds 0 to 2, or
 * into an ActivityResult otherwise. kind is fixed at construction, so an instance always serves
 * the same launch type.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import app.crash3.CrashUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ResultContract extends ActivityResultContract {
    // 0: video capture, 1: single permission, 2: image capture, other: intent sender request
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    /**
     * Builds the capture intent for kinds 0 and 2. Kind 0 gets the video capture action and any
     * other kind the image capture action. input goes into the "output" extra, which is the
     * MediaStore EXTRA_OUTPUT key naming where the camera app writes the media.
     */
    public final Intent createCaptureIntent(Context context, Uri input) {
        switch (this.kind) {
            case 0:
                CrashUtils.checkParameterNotNull(context, "context");
                CrashUtils.checkParameterNotNull(input, "input");
                Intent intentPutExtra = new Intent("android.media.action.VIDEO_CAPTURE").putExtra("output", input);
                Intrinsics.checkNotNullExpressionValue(intentPutExtra, "Intent(MediaStore.ACTION…tore.EXTRA_OUTPUT, input)");
                return intentPutExtra;
            default:
                CrashUtils.checkParameterNotNull(context, "context");
                CrashUtils.checkParameterNotNull(input, "input");
                Intent intentPutExtra2 = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", input);
                Intrinsics.checkNotNullExpressionValue(intentPutExtra2, "Intent(MediaStore.ACTION…tore.EXTRA_OUTPUT, input)");
                return intentPutExtra2;
        }
    }

    /**
     * -1 is Activity.RESULT_OK, so the capture kinds yield true only on RESULT_OK, whatever the
     * returned intent holds.
     */
    public final Boolean parseBooleanResult(int resultCode, Intent intent) {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(resultCode == -1);
            case 1:
                if (intent == null || resultCode != -1) {
                    return Boolean.FALSE;
                }
                // 0 is PackageManager.PERMISSION_GRANTED. Only one permission is requested, but
                // any granted entry yields true: {0} gives true, {-1} gives false, and a missing
                // or empty array gives false.
                int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                boolean granted = false;
                if (intArrayExtra != null) {
                    for (int grantResult : intArrayExtra) {
                        if (grantResult == 0) {
                            granted = true;
                            break;
                        }
                    }
                }
                return Boolean.valueOf(granted);
            default:
                return Boolean.valueOf(resultCode == -1);
        }
    }

    @Override
    public final Intent createIntent(Context context, Object input) {
        switch (this.kind) {
            case 0:
                return createCaptureIntent(context, (Uri) input);
            case 1:
                String str = (String) input;
                CrashUtils.checkParameterNotNull(context, "context");
                CrashUtils.checkParameterNotNull(str, "input");
                // The single permission name is wrapped in a one-element array, the shape the
                // AndroidX permission request intent carries under its PERMISSIONS extra.
                Intent intentPutExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{str});
                Intrinsics.checkNotNullExpressionValue(intentPutExtra, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
                return intentPutExtra;
            case 2:
                return createCaptureIntent(context, (Uri) input);
            default:
                // Any kind other than 0, 1 or 2 expects an IntentSenderRequest input, and any
                // other input type fails this cast with ClassCastException.
                IntentSenderRequest request = (IntentSenderRequest) input;
                Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
                Intent fillInIntent = request.getFillInIntent();
                if (fillInIntent != null) {
                    Bundle bundleExtra = fillInIntent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                    if (bundleExtra != null) {
                        // Move the activity options from the fill-in intent onto the launch intent
                        intent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", bundleExtra);
                        // After this removal, the options live only on the launch intent, and the
                        // fill-in intent stored in the request no longer carries them.
                        fillInIntent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                        // The fragment flag is a separate key, so it survives the removal above.
                        // When it is set, the request is rebuilt from the same sender and flags
                        // with no fill-in intent at all.
                        if (fillInIntent.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                            IntentSender intentSender = request.getIntentSender();
                            CrashUtils.checkParameterNotNull(intentSender, "intentSender");
                            request = new IntentSenderRequest(intentSender, null, request.getFlagsMask(), request.getFlagsValues());
                        }
                    }
                }
                intent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
                if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                    Log.v("FragmentManager", "CreateIntent created the following intent: " + intent);
                }
                return intent;
        }
    }

    /**
     * A non-null result lets the launcher skip the launch and deliver the value at once, while
     * null means the intent must be launched.
     */
    @Override
    public final ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        int i = this.kind;
        switch (i) {
            case 0:
                Uri uri = (Uri) input;
                switch (i) {
                    case 0:
                        CrashUtils.checkParameterNotNull(context, "context");
                        CrashUtils.checkParameterNotNull(uri, "input");
                        break;
                    default:
                        CrashUtils.checkParameterNotNull(context, "context");
                        CrashUtils.checkParameterNotNull(uri, "input");
                        break;
                }
                return null;
            case 1:
                String str = (String) input;
                CrashUtils.checkParameterNotNull(context, "context");
                CrashUtils.checkParameterNotNull(str, "input");
                // An already granted permission is reported as TRUE without showing any request
                // UI.
                if (ContextCompat.checkSelfPermission(context, str) == 0) {
                    return new ActivityResultContract.SynchronousResult(Boolean.TRUE);
                }
                return null;
            case 2:
                Uri uri2 = (Uri) input;
                switch (i) {
                    case 0:
                        CrashUtils.checkParameterNotNull(context, "context");
                        CrashUtils.checkParameterNotNull(uri2, "input");
                        break;
                    default:
                        CrashUtils.checkParameterNotNull(context, "context");
                        CrashUtils.checkParameterNotNull(uri2, "input");
                        break;
                }
                return null;
            default:
                CrashUtils.checkParameterNotNull(context, "context");
                return null;
        }
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        switch (this.kind) {
            case 0:
                return parseBooleanResult(resultCode, intent);
            case 1:
                return parseBooleanResult(resultCode, intent);
            case 2:
                return parseBooleanResult(resultCode, intent);
            default:
                // Other kinds hand back the raw code and intent unparsed, leaving their
                // interpretation to the caller.
                return new ActivityResult(resultCode, intent);
        }
    }
}
