package app.call2;

import com.solmerel.isle.call.IncomingCallActivity;

// Lets the incoming call activity show over the lock screen and wake the screen.
public abstract class ActivityWindowHelper {
    /**
     * setShowWhenLocked and setTurnScreenOn exist only from API 27.
     */
    public static void showOverLockscreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }
    public static void turnScreenOn(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
