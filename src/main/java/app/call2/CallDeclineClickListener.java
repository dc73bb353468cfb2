/*
 * Handles a tap on the decline button by closing the incoming call screen.
 */
package app.call2;

import android.app.Activity;
import android.view.View;

import app.crash3.CrashUtils;

import com.solmerel.isle.call.IncomingCallActivity;

public final class CallDeclineClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;

    public CallDeclineClickListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Activity activity = this.activity;
        CrashUtils.checkParameterNotNull(activity, "this$0");
        // Finishing is the only action here: no ringtone handling and no intent, unlike the accept
        // listener.
        activity.finish();
    }
}
