package app.contract;

import android.content.Intent;

import androidx.activity.q_2;

import app.crash3.CrashUtils;

import app.update.Analytics;

import b.ActivityResultWrapper;

/**
 * Activity-result contract whose input is already an Intent; it passes through unchanged, and the
 * result keeps code and data together.
 */
public final class IntentInputContract extends Analytics {
    @Override // app.update.Analytics
    public final Intent createIntent(q_2 context, Object input) {
        // The cast runs before the null checks, so a non-Intent input fails with
        // ClassCastException.
        Intent input2 = (Intent) input;
        CrashUtils.checkParameterNotNull(context, "context");
        CrashUtils.checkParameterNotNull(input2, "input");
        return input2;
    }

    @Override // app.update.Analytics
    public final Object parseResult(int resultCode, Intent intent) {
        return new ActivityResultWrapper(resultCode, intent);
    }
}
