/*
 * Activity-result contract that launches a caller-built Intent unchanged and returns the raw
 * result code and data wrapped in an ActivityResult.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

import app.crash3.CrashUtils;

public final class IntentInputContract extends ActivityResultContract {
    @Override // androidx.activity.result.contract.ActivityResultContract
    public final Intent createIntent(Context context, Object input) {
        // The cast runs before the null check, so a null input passes the cast and is then
        // rejected by the check below.
        Intent input2 = (Intent) input;
        CrashUtils.checkParameterNotNull(context, "context");
        CrashUtils.checkParameterNotNull(input2, "input");
        return input2;
    }

    @Override // androidx.activity.result.contract.ActivityResultContract
    public final Object parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
